/*
 * Shows HTML pages in a WebView below the activity's header, with back and next controls that wrap
 * around. Arguments choose the source in this order: a PREF_HTML_CONTENT_TYPE name loads a page
 * list from the server, else PREF_HTML_FILE is shown as raw HTML, else LIST_PREF_LOCAL_HTML_FILE
 * gives local file paths. Server pages fill aboutContents and local paths fill pages, and the
 * shared index current picks the page that loadPage renders. Null or empty arguments leave the
 * WebView blank.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.celebrity.R;
import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.AccountsHelper;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.helpers.RequestParametersHelper;
import com.apps.bsideme.clientmodule.model.CelebrityContent;
import com.apps.bsideme.clientmodule.model.CelebrityContentWithContext;
import com.apps.bsideme.clientmodule.server.MyWebViewClient;
import com.apps.bsideme.clientmodule.server.Server;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HtmlFragment extends TagFragment {

	private Button btnNext, btnBack;
	/**
	 * Server page contents, filled only by the server callback.
	 */
	private List<CelebrityContent> aboutContents = new ArrayList<CelebrityContent>();
	/**
	 * Index of the page on screen, shared by the navigation listener and loadPage; it stays
	 * between 0 and the last index.
	 */
	private int current = 0;

	private FrameLayout navigationLayout;
	private WebView wWebView;

	private TextView back, next;
	/**
	 * Local file paths for the pages; showLocalPages replaces this list with the one from the
	 * arguments, which can be null.
	 */
	private ArrayList<String> pages = new ArrayList<String>();
	private CelebrityActivity activity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (CelebrityActivity) getActivity();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				ModuleResourceBugFix.getResourceId(activity, "fragment_html", "layout"), null);
		// TOP HEADER
		HeaderWidget contextHeaderView = (HeaderWidget) activity
				.getHeaderView(getViewTag());
		if (contextHeaderView != null) {
			LinearLayout rootLayout = (LinearLayout) view
					.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_html_content", "id"));
			rootLayout.addView(contextHeaderView, 0);
		}

		navigationLayout = (FrameLayout) view.findViewById(ModuleResourceBugFix.getResourceId(activity,
				"fl_navigation_private", "id"));

		back = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_back", "id"));
		next = (TextView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "tv_next", "id"));
		btnBack = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_back", "id"));
		btnNext = (Button) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "btn_next", "id"));
		wWebView = (WebView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "wv_html_content", "id"));

		Bundle bundle = getArguments();

		if (bundle != null && !bundle.isEmpty()) {
			String contentName = bundle.getString("PREF_HTML_CONTENT_TYPE");
			String htmlToShow = bundle.getString("PREF_HTML_FILE");

			if (contentName != null && !contentName.isEmpty()) {
				loadHtmlFromServer(contentName);
			} else if (htmlToShow != null && !htmlToShow.isEmpty()) {
				wWebView.setWebViewClient(new MyWebViewClient(activity));
				// Here the argument is the markup itself rather than a path, and loadData renders
				// it with no base URL.
				wWebView.loadData(htmlToShow, "text/html; charset=UTF-8", null);
			} else {
				showLocalPages(bundle);
			}
		}

		return view;
	}

	/**
	 * size is the last index, not the page count. With three pages size is 2: back at 0 goes to 2,
	 * next at 2 goes to 0, and any other tap moves the index by one.
	 */
	private View.OnClickListener createNavigationClickListeners(final int size) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v.getId() == R.id.tv_back || v.getId() == R.id.btn_back) {
					if (current == 0) {
						current = size;
					} else {
						current--;
					}
					loadPage(current);

				} else if (v.getId() == R.id.tv_next
						|| v.getId() == R.id.btn_next) {
					if (current == size) {
						current = 0;
					} else {
						current++;
					}
					loadPage(current);
				}
			}
		};
	}

	/**
	 * num must be a valid index of whichever list has entries; a local path opens as a file URL,
	 * and a server entry's HTML goes to loadData unless that entry is null.
	 */
	public void loadPage(int num) {
		if (pages != null && !pages.isEmpty()) {
			wWebView.loadUrl("file:///" + pages.get(num));
		}
		if (aboutContents != null && !aboutContents.isEmpty()
				&& aboutContents.get(num) != null) {
			wWebView.loadData(aboutContents.get(num).getHtml(),
					"text/html; charset=UTF-8", null);
		}
	}

	private void loadLocalPage(String page) {
		wWebView.loadUrl("file:///" + page);
	}

	/**
	 * One page or none needs no navigation, so the controls are hidden; otherwise all four back
	 * and next views share one listener built for the last index.
	 */
	private void setButtonListners(int listSize) {

		if (listSize < 2) {
			if (navigationLayout != null) {
				navigationLayout.setVisibility(View.GONE);
			}
		} else {
			navigationLayout.setVisibility(View.VISIBLE);
			View.OnClickListener btnListener = createNavigationClickListeners(listSize - 1);
			back.setOnClickListener(btnListener);
			btnBack.setOnClickListener(btnListener);
			next.setOnClickListener(btnListener);
			btnNext.setOnClickListener(btnListener);

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The client is detached on pause and is set again only when server pages or raw HTML are
		// loaded.
		wWebView.setWebViewClient(null);
	}

	private void loadHtmlFromServer(String contentName) {

		// Asks the server for the named content in the device language, under this app's id.
		Map<String, Object> query = RequestParametersHelper
				.setQueryParamsGetCelebrityContent(
						getString(R.string.app_id),
						activity.getDeviceLanguage(), contentName,
						null, null, true);


		Server.loadListOfCelebrityContent(activity,
				AccountsHelper.getUSER(activity), query, true,
				new Server.LoadListOfCelebritiesContentCompleted() {
					@Override
					public void loadListOfCelebritiesContentCompleted(
							CelebrityContentWithContext celebrityContentWithContext) {
						// A response with no context is ignored, leaving whatever the WebView
						// already shows.
						if (celebrityContentWithContext.getContext() != null) {

							// Local pages are cleared so loadPage uses only the server content,
							// which is shown from its first page.
							aboutContents.clear();
							pages.clear();
							current = 0;
							aboutContents.addAll(celebrityContentWithContext
									.getCelebrityContentList());
							showServerPages();

						}

					}
				});
	}

	private void showServerPages() {
		// Navigation is set from the server page count before the first page loads; JavaScript and
		// images are turned on, and from API 16 file URLs may not read other files or other
		// origins.
		setButtonListners(aboutContents.size());

		wWebView.setWebViewClient(new MyWebViewClient(activity));
		wWebView.getSettings().setLoadsImagesAutomatically(true);
		wWebView.getSettings().setJavaScriptEnabled(true);
		if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN){
			wWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			wWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
		loadPage(current);
	}

	private void showLocalPages(Bundle bundle) {
		// The list from the arguments replaces the field and shows its first page; a missing or
		// empty list sets no navigation and loads nothing.
		pages = bundle
				.getStringArrayList("LIST_PREF_LOCAL_HTML_FILE");
		current = 0;
		if (pages != null && !pages.isEmpty()) {
			setButtonListners(pages.size());
			loadLocalPage(pages.get(0));
		}
	}

}
