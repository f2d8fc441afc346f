/*
 * Shows a fixed list of content items that arrives as a JSON string in the fragment arguments,
 * with no server requests or paging. Like the online list, onCreate stores the activity and
 * onCreateFragmentView inflates the layout and list by resource name. It then calls the subclass
 * header hooks and builds the adapter over the parsed items. The getters supply default resource
 * names and content settings that subclasses may override.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.adapters.HtmlContentAdapter;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.CelebrityContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class HtmlListOfflineFragment extends TagFragment {

    public ListView htmlTipsListView;
    public CelebrityActivity context;
    public BaseAdapter htmlContentAdapter;
    public List<CelebrityContent> celebrityContents = new ArrayList<>();
    public String htmlContext = "0";
    private Integer count = 10;
    private String contentType = "fitness_tips";
    private String language = "neutral";
    private String layoutName = "fragment_fitness_tips";
    private String listViewId = "lv_fitness_tips";

    private AbsListView.OnScrollListener onScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before view creation, which resolves resources through this activity.
        context = (CelebrityActivity) getActivity();
    }

    public View onCreateFragmentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(context, getLayoutName(), "layout"),
                container, false);

        htmlTipsListView = (ListView) view.findViewById(ModuleResourceBugFix.getResourceId(context, getListViewId(), "id"));

        addHeaderView(view, inflater);
        // The arguments must hold a JSON array string under "LIST_LOCAL_HTML"; the list is built
        // from it here.
        Bundle bundle = getArguments();
        try {
            // Parsing replaces celebrityContents before getAdapter runs, so the adapter is built
            // over the parsed items.
            celebrityContents = CelebrityContent.fromJson(new JSONArray(bundle.getString("LIST_LOCAL_HTML")));
        } catch (JSONException e) {
            e.printStackTrace();
            // If the JSON is malformed, the stack trace is printed and the list is set to null
            // before the adapter is built.
            celebrityContents = null;
        }

        htmlContentAdapter = getAdapter();
        // Headers were added in the previous steps, before the adapter is set.
        htmlTipsListView.setAdapter(htmlContentAdapter);

        setHeaderWidget(view);

        return view;
    }

    /**
     * Does nothing, since every item comes from the arguments.
     */
    protected void loadMoreHtmls(boolean progress) {

    }

    public String getContentType() {
        return contentType;
    }

    public String getLanguage() {
        return language;
    }

    public String getLayoutName() {
        return layoutName;
    }

    public String getListViewId() {
        return listViewId;
    }

    public BaseAdapter getAdapter() {
        return new HtmlContentAdapter(context, celebrityContents, getViewTag());
    }

    public abstract void addHeaderView(View view, LayoutInflater inflater);

    public abstract void setHeaderWidget(View view);

}
