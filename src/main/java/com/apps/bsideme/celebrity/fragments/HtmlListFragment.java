/*
 * Shows a paged, endlessly scrolling list of content items fetched from the server, and leaves the
 * header views to subclasses. onCreate stores the hosting CelebrityActivity. onCreateFragmentView
 * inflates the layout, adds headers, attaches an adapter over the shared celebrityContents list
 * and starts the first load. Each load removes the scroll listener, asks for a page starting at
 * the htmlContext cursor and appends the items it gets back. It puts the listener back only when
 * the reply carries a non-empty next cursor, so scrolling starts at most one request at a time.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.celebrity.adapters.HtmlContentAdapter;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.clientmodule.model.CelebrityContentWithContext;
import com.apps.bsideme.clientmodule.server.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class HtmlListFragment extends TagFragment {

    public ListView htmlTipsListView;
    public CelebrityActivity context;
    public BaseAdapter htmlContentAdapter;
    /**
     * Handed to the adapter in getAdapter; loads append to this same instance and then notify the
     * adapter, instead of replacing the list.
     */
    public List<CelebrityContent> celebrityContents = new ArrayList<>();
    /**
     * Paging cursor sent with each request: it starts at "0" and is overwritten by each non-empty
     * context value the server returns.
     */
    public String htmlContext = "0";
    /**
     * Number of items asked for in each request.
     */
    private Integer count = 10;
    private String contentType = "fitness_tips";
    private String language = "neutral";
    private String layoutName = "fragment_fitness_tips";
    private String listViewId = "lv_fitness_tips";

    private AbsListView.OnScrollListener onScrollListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateFragmentView, which uses context for every resource lookup and
        // request.
        context = (CelebrityActivity) getActivity();
    }

    public View onCreateFragmentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        // The layout and list are found by name at runtime, so a subclass only overrides
        // getLayoutName and getListViewId to use other resources.
        View view = inflater.inflate(ModuleResourceBugFix.getResourceId(context, getLayoutName(), "layout"),
                container, false);

        htmlTipsListView = (ListView) view.findViewById(ModuleResourceBugFix.getResourceId(context, getListViewId(), "id"));

        // Headers are added before setAdapter, because ListView on older Android versions rejects
        // header views added after an adapter is set.
        addHeaderView(view, inflater);
        htmlContentAdapter = getAdapter();
        htmlTipsListView.setAdapter(htmlContentAdapter);

        setHeaderWidget(view);

        // Built here but attached only by loadMoreHtmls, after a reply that has a next cursor.
        onScrollListener = new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Load the next page once the last item of a non-empty list becomes visible
                if (!(totalItemCount == 0 && visibleItemCount == 0 && firstVisibleItem == 0 )) {
                    // Fires when the last row shows, e.g. 10 items with first visible 6 and 4
                    // visible gives 10 == 4 + 6.
                    if (totalItemCount == (visibleItemCount + firstVisibleItem)) {
                        loadMoreHtmls(false);
                    }
                }
            }
        };

        // The first load passes true for progress; loads started by scrolling pass false.
        loadMoreHtmls(true);

        return view;
    }

    protected void loadMoreHtmls(boolean progress) {
        // Removed while a request is pending, so scroll events in the meantime cannot start
        // duplicate loads.
        htmlTipsListView.setOnScrollListener(null);

        Map<String, Object> headerParams;

        // Query built from the app id, language, content type, current cursor and page size.
        headerParams = RequestParametersHelper.setQueryParamsGetCelebrityContent(context.getAppId(), getLanguage(),
                getContentType(), htmlContext, count, true);

        Server.loadListOfCelebrityContent(context, AccountsHelper.getUSER(context), headerParams, progress,
                new Server.LoadListOfCelebritiesContentCompleted() {

                    @Override
                    public void loadListOfCelebritiesContentCompleted(CelebrityContentWithContext celebrityContentWithContext) {
                        // On a null reply the listener stays removed, so scrolling loads nothing
                        // more.
                        if (celebrityContentWithContext != null) {
                            celebrityContents.addAll(celebrityContentWithContext.getCelebrityContentList());
                            if (celebrityContentWithContext.getContext() != null && celebrityContents.size() > 0) {
                            }

                            // An empty context marks the last page and paging stops; otherwise the
                            // cursor moves forward and scrolling is enabled again.
                            if (celebrityContentWithContext.getContext().equals("")) {
                                htmlTipsListView.setOnScrollListener(null);
                            } else {
                                htmlContext = celebrityContentWithContext.getContext();
                                htmlTipsListView.setOnScrollListener(onScrollListener);
                            }
                            Log.d("celebrityContents", "loadMore CelebrityContents count = " + celebrityContents.size() +
                                    "   htmlContext = " + htmlContext);
                            htmlContentAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * These getters return the defaults; subclasses override them to reuse the same loading logic
     * with other content, language, layout or list id.
     */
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

    /**
     * Called during view creation before the adapter is set; setHeaderWidget is called after it.
     */
    public abstract void addHeaderView(View view, LayoutInflater inflater);

    public abstract void setHeaderWidget(View view);

}
