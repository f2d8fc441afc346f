/*
 * Shows a local HTML file in a WebView, using a file path passed in the fragment arguments under
 * PREF_HTML_FILE. A close button leaves through the activity's back handling.
 */
package com.apps.bsideme.celebrity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.apps.bsideme.celebrity.activity.CelebrityActivity;
import com.apps.bsideme.clientmodule.fragments.TagFragment;
import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

import java.io.File;

public class SimpleHtmlFragment extends TagFragment {

	private WebView wWebView;
	private CelebrityActivity activity;
	private ImageButton btnClose;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (CelebrityActivity) getActivity();

		View rootView = inflater.inflate(ModuleResourceBugFix.getResourceId(activity,
				"fragment_html_simple", "layout"), null);

		wWebView = (WebView) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity,
				"wv_html_content", "id"));

		if(wWebView != null){
			// The page is loaded only when the layout contains the web view.
			showLocalPages(getArguments());
		}

		btnClose = (ImageButton) rootView.findViewById(ModuleResourceBugFix.getResourceId(activity,
				"btn_close", "id"));

		if(btnClose != null){
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.onBackPressed();
				}
			});
		}

		return rootView;
	}

	private void showLocalPages(Bundle args) {
		// Nothing loads when there are no arguments, the path is missing or empty, or no file
		// exists there.
		if (args != null) {
			// retrieve the path of the local html file from the arguments
			String path = args.getString("PREF_HTML_FILE");
			if(path!=null && !path.isEmpty()){
				File file = new File(path);
				if(file.exists()){
					wWebView.loadUrl("file:///" + path);
				}
			}
		}
	}
}
