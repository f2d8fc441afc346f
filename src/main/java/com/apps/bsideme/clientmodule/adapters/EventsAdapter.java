/*
 * Binds the rows of a database cursor of events to list items and supplies date headers for a
 * sticky-header list. Each row is read into an Event with Event.get at the cursor's current
 * position, so every helper first moves the shared cursor and then reads from it. Header ids come
 * from each event's parsed yyyy-MM-dd date, so events on the same day fall under one header. The
 * context must be a BsidemeActivity, because the constructor casts it and headers use its
 * typeface.
 */
package com.apps.bsideme.clientmodule.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.DatesHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Event;
import com.apps.bsideme.clientmodule.widgets.EventWidget;

import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventsAdapter extends CursorAdapter implements StickyListHeadersAdapter {

    /**
     * Typed as BsidemeActivity to get its typeface; passing any other kind of Context makes the
     * constructor throw ClassCastException.
     */
    private BsidemeActivity context;
    private final LayoutInflater inflater;

    public EventsAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = (BsidemeActivity) context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent){
        // Inflating against the parent with attach set to false applies the parent's layout params
        // and leaves attaching the view to the list.
        return inflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_event_item", "layout"), parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor){
        Event event = Event.get(cursor);

        EventWidget eventWidget = (EventWidget) view.findViewById(ModuleResourceBugFix.getResourceId(context, "ew_event_item", "id"));
        eventWidget.setContent(event);
    }

    /**
     * Returns null when no cursor is set. Otherwise it moves the cursor, which changes the
     * position seen by any later read that does not move it first.
     */
    public Event getEventForPosition(int position){
        Event event = null;
        if (getCursor() != null){
            getCursor().moveToPosition(position);
            event = Event.get(getCursor());
        }

        return event;
    }

    /**
     * Scans rows in order with a string equals on the date and returns the first matching index.
     * It returns -1 when no row matches or the cursor is empty.
     */
    public int getPositionByDate(String date){

        for (int i = 0; i < getCursor().getCount(); i++){
            getCursor().moveToPosition(i);
            String dateToCompare = Event.getDate(getCursor());
            if (dateToCompare.equals(date)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the shared cursor and reads only the date column value of that row.
     */
    public String getDateFromPosition(int position){
        getCursor().moveToPosition(position);
        return Event.getDate(getCursor());
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_event_header", "layout"), parent, false);
            holder.text = (TextView) convertView.findViewById(ModuleResourceBugFix.getResourceId(context, "tv_date", "id"));
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        getCursor().moveToPosition(position);
        // The typeface comes from the activity, so headers match the activity's font.
        holder.text.setTypeface(this.context.getTypeface());

        // The stored date string is parsed with the pattern yyyy-MM-dd and shown again with the
        // pattern dd MMMM yyyy, which spells out the month name.
        Date formattedDate = DatesHelper.getFormattedDate(this.getEventForPosition(position).getDate(), "yyyy-MM-dd");
        holder.text.setText(DatesHelper.getFormattedDate(formattedDate, "dd MMMM yyyy"));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the parsed day's time in milliseconds. Two events with the same date string
        // therefore get equal ids and share one sticky header.
        Date date = DatesHelper.getFormattedDate(this.getEventForPosition(position).getDate(), "yyyy-MM-dd");
        return date.getTime();
    }

    class HeaderViewHolder {
        TextView text;
    }
}
