/*
 * Shows a career page in a WebView below the activity's header, with JavaScript enabled. The URL
 * comes from the PREF_HTML_FILE argument, or else from the asset_path string joined to the
 * career_html string. Every link the page follows is handed to an ACTION_VIEW intent instead of
 * loading in place.
 */
package com.apps.bsideme.celebrity.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.widgets.HeaderWidget;

public class CareerFragment extends TagFragment {


	private WebView webView;

	private String tag;
	private String path;
	private CelebrityActivity activity;
	private TextView htmlTextViewRemote;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (CelebrityActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(ModuleResourceBugFix.getResourceId(activity, "fragment_career", "layout"),
				null);

		Bundle bundle = getArguments();
		if (bundle != null) {
			path = bundle.getString("PREF_HTML_FILE");
		} else {
			// The default URL is the two string resources joined with nothing between them.
			path = getString(ModuleResourceBugFix.getResourceId(activity, "asset_path", "string"))
					+ getString(ModuleResourceBugFix.getResourceId(activity, "career_html", "string"));
		}
		// TOP HEADER
		HeaderWidget contextHeaderView = (HeaderWidget) activity
				.getHeaderView(getViewTag());
		if (contextHeaderView != null) {
			LinearLayout rootLayout = (LinearLayout) view
					.findViewById(ModuleResourceBugFix.getResourceId(activity, "ll_celebrity_career", "id"));
			rootLayout.addView(contextHeaderView, 0);
		}

		webView = (WebView) view.findViewById(ModuleResourceBugFix.getResourceId(activity, "careerWebView", "id"));
		webView.getSettings().setJavaScriptEnabled(true);
		// Open links and redirects in an external browser
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView not to load the URL itself, so the career page
				// stays put and the target opens in another activity; the first loadUrl below does
				// not pass through here.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
				return true;
			}
		});
		webView.loadUrl(path);
		
		return view;
	}

}
