/*
 * Shows a login page in a WebView and waits for a redirect to the app's callback address. The page
 * address comes from the "URL" extra, which must be present or reading it fails. When a navigation
 * matches the callback, the oauth_verifier query value is put into the launching intent, which is
 * returned with RESULT_OK before the activity finishes.
 */
package com.apps.bsideme.clientmodule.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class TwitterWebviewActivity extends Activity {
	private Intent mIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ModuleResourceBugFix.getResourceId(TwitterWebviewActivity.this, "activity_twitter_webview",
				"layout"));

		mIntent = getIntent();
		String url = (String) mIntent.getExtras().get("URL");

		WebView webview = (WebView) findViewById(ModuleResourceBugFix.getResourceId(TwitterWebviewActivity.this,
				"wv_twitter_login", "id"));
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the callback address; any other
				// address returns false and loads normally.
				boolean result = false;
				// URL for twitter auth
				if (url.contains("oauth://itos.bsideme.loginactivity")) {
					result = true;
					// If the query parameter is absent, null is stored as the verifier.
					String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
					mIntent.putExtra("oauth_verifier", verifier);
					setResult(RESULT_OK, mIntent);
					finish();
				}

				return result;
			}
		});

		webview.loadUrl(url);
	}

}
