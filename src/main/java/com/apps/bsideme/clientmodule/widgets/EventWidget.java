/*
 * Card view for one Event: a colour strip, the occasion title, and optional time, location, type,
 * organizers and ticket-link views. The constructor casts the context to BsidemeActivity, which
 * also supplies the typeface and opens the link. setContent fills every view and keeps the event
 * for getContent. Each optional text view is hidden with GONE when its value is null or empty, so
 * the layout closes up. The link view is made INVISIBLE instead and keeps its space.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.activity.BsidemeActivity;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EventWidget extends RelativeLayout {

    protected final BsidemeActivity context;
    /**
     * The pattern starts with a space, so any text formatted with it begins with one.
     */
    private static final String DATE_FORMAT = " dd MMM, yyyy";
    private Event content;

    private TextView tvEventColor;
    private TextView tvOccasion;
    private TextView tvStartTime;
    private TextView tvLocation;
    private TextView tvType;
    private TextView tvOrganizers;
    private TextView tvMap;

    public EventWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Throws ClassCastException if the widget is inflated with any other Context type.
        this.context = (BsidemeActivity) context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ModuleResourceBugFix.getResourceId(this.context,
                "wid_event", "layout"), this, true);

        this.tvEventColor = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_event_color", "id"));
        this.tvOccasion = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_occasion", "id"));
        this.tvStartTime = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_start_time", "id"));
        this.tvLocation = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_location", "id"));
        this.tvType = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_type", "id"));
        this.tvOrganizers = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_organizers", "id"));

        this.tvMap = (TextView) findViewById(ModuleResourceBugFix
                .getResourceId(context, "tv_map", "id"));
    }

    public Event getContent() {
        return content;
    }

    public void setContent(final Event event) {
        this.content = event;

        // The value from event.getColor is passed to Resources.getColor, so it must be a color
        // resource id. It is resolved to an ARGB value before being used as the strip background.
        tvEventColor.setBackgroundColor(context.getResources().getColor(event.getColor(context)));
        tvOccasion.setText(event.getOccasion());
        tvOccasion.setTypeface(context.getTypeface());

        // Each optional field below follows the same pattern: visible with its text when present,
        // GONE otherwise. The else branch keeps a reused widget from showing the previous event's
        // value.
        if (event.getTime() != null && !event.getTime().isEmpty()) {
            tvStartTime.setText(event.getTime());
            tvStartTime.setVisibility(VISIBLE);
        } else {
        	tvStartTime.setVisibility(GONE);
        }

        
        if (event.getLocation() != null && !event.getLocation().isEmpty()) {
            tvLocation.setText(event.getLocation());
            tvLocation.setVisibility(VISIBLE);
        } else {
        	tvLocation.setVisibility(GONE);
        }

        if (event.getType() != null && !event.getType().isEmpty()) {
            tvType.setText(event.getType());
            tvType.setVisibility(VISIBLE);
        } else {
        	tvType.setVisibility(GONE);
        }

        if (event.getOrganizers() != null && !event.getOrganizers().isEmpty()) {
            tvOrganizers.setText(event.getOrganizers());
            tvOrganizers.setVisibility(VISIBLE);
        } else {
        	tvOrganizers.setVisibility(GONE);
        }
        
        // TextUtils.isEmpty treats null and "" alike. In both cases the view stays in the layout
        // but is not drawn.
        if(TextUtils.isEmpty(event.getTicketLink())){
        	tvMap.setVisibility(View.INVISIBLE);
        }
        else{
        	
            tvMap.setVisibility(View.VISIBLE);
        	tvMap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link is read when the view is clicked, from the event captured by this
					// listener, not when the content is bound.
					String url = event.getTicketLink();
					// prepend a scheme when the link has none
					if(!url.startsWith("http://") && !url.startsWith("https://"))
						url = "http://" + url;
					// Opening the URL is left to the activity.
					context.openUrl(url);					
				}
			});
        }
        
        // The typeface is applied whether or not the link view is shown.
        tvMap.setTypeface(context.getTypeface());
    }

    /**
     * Formats the date with the given SimpleDateFormat pattern.
     */
    @SuppressLint("SimpleDateFormat")
	private String getFormattedDate(Date date, String dateFormat) {
            // A new formatter is built on each call, so no formatter state is shared. Month names
            // for MMM follow the default locale.
            return new SimpleDateFormat(dateFormat).format(date);
    }

    /**
     * The same colour resource id is returned whatever eventType is passed.
     */
    @SuppressWarnings("unused")
	private int getEventColor(String eventType) {
        return ModuleResourceBugFix.getResourceId(context, "grey_no_type_selected", "color");
    }
}
