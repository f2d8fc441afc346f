/*
 * Adapts a list of CelebrityContent to rows whose layout depends on the fragment tag. With no tag,
 * or the tag actions, a row shows an optional picture and the name in bold above the text. Any
 * other tag uses the timetable layout: the name goes in a header, and text plus html are rendered
 * through the hosting CelebrityActivity. A new row view is inflated for every position.
 */
package com.apps.bsideme.celebrity.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.widgets.CustomFontTextView;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.clientmodule.widgets.ImageWidget;

import java.util.ArrayList;
import java.util.List;

public class HtmlContentAdapter extends BaseAdapter {
    private final LayoutInflater layoutInflater;

    private List<CelebrityContent> celebrityContents = new ArrayList<>();

    /**
     * Both constructors cast the given Context, so the adapter works only inside a
     * CelebrityActivity; any other Context throws ClassCastException.
     */
    private CelebrityActivity context;

    /**
     * A single Holder is shared by all rows, and getView overwrites its fields on each call; it
     * caches nothing between rows.
     */
    private Holder holder = new Holder();

    /**
     * Scratch value holding the HTML being rendered, overwritten for each row.
     */
    private String text;
    private String fragmentTag;

    public HtmlContentAdapter(Context context, List<CelebrityContent> celebrityContentsList) {
        this.context = (CelebrityActivity) context;
        celebrityContents = celebrityContentsList;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public HtmlContentAdapter(Context context, List<CelebrityContent> celebrityContentsList, String fragmentTag) {
        this.context = (CelebrityActivity) context;
        celebrityContents = celebrityContentsList;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.fragmentTag = fragmentTag;
    }

    @Override
    public int getCount() {
        return celebrityContents.size();
    }

    @Override
    public Object getItem(int position) {
        return celebrityContents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    /**
     * convertView is ignored, so each call inflates a fresh view, even while scrolling.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rootView = null;

        if (TextUtils.isEmpty(fragmentTag)) {
            rootView = layoutInflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_html_content", "layout"), parent, false);
        } else if ("actions".equals(fragmentTag)) {
            rootView = layoutInflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_html_content", "layout"), parent, false);
        } else {
            rootView = layoutInflater.inflate(ModuleResourceBugFix.getResourceId(context, "li_timetable_content", "layout"), parent, false);
        }

        if (!celebrityContents.isEmpty()) {
            holder.iwHtmlPicture = (ImageWidget) rootView.findViewById(ModuleResourceBugFix.getResourceId(context, "iw_html_picture", "id"));
            holder.tvHtmlText = (TextView) rootView.findViewById(ModuleResourceBugFix.getResourceId(context, "tv_html_text", "id"));

            // Only the first picture is shown; an empty picture list leaves the image widget as
            // inflated.
            if (!celebrityContents.get(position).getPictures().isEmpty()) {
                holder.iwHtmlPicture.loadImage(celebrityContents.get(position).getPictures().get(0).uri);
            }

            String title = celebrityContents.get(position).getName();
            // For the name Tour and the text <p>Dates</p>, this gives <b>Tour</b><br /><br
            // /><p>Dates</p>.
            text = "<b>" + title + "</b><br /><br />" + celebrityContents.get(position).getText();

            if (TextUtils.isEmpty(fragmentTag)) {
                holder.tvHtmlText.setText(Html.fromHtml(text));
            } else if ("actions".equals(fragmentTag)) {
                holder.tvHtmlText.setText(Html.fromHtml(text));
            } else {

                forTimetable(rootView, position);
            }
        } else {
            rootView = null;
        }

        return rootView;
    }

    /**
     * Joins getText and getHtml with no separator, shows the result with Html.fromHtml, then
     * passes the same string to the activity's loadHtmlInTextView.
     */
    private void forTimetable(View rooView, int position) {
        holder.customFontTextView = (CustomFontTextView) rooView.findViewById(ModuleResourceBugFix.getResourceId(context, "tv_header_timetable", "id"));

        holder.customFontTextView.setText(celebrityContents.get(position).getName());

        text = celebrityContents.get(position).getText() + celebrityContents.get(position).getHtml();
        holder.tvHtmlText.setText(Html.fromHtml(text));

        context.loadHtmlInTextView(text, holder.tvHtmlText);
    }

    private class Holder {
        private ImageWidget iwHtmlPicture;
        private TextView tvHtmlText;
        private CustomFontTextView customFontTextView;
    }
}
