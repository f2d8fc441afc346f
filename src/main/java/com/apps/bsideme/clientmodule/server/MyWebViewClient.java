/*
 * Customizes a WebView in three ways. Requests to the server's own domain are fetched through
 * Server.load_file with the stored user instead of the WebView's own network stack. A progress
 * overlay is added to the WebView's parent while a page loads. Every navigation is handed to an
 * outside activity. The one progress bar moves between overlays: onPageStarted clears the last
 * overlay through onPageFinished, then builds a fresh one.
 */
package com.apps.bsideme.clientmodule.server;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.apps.bsideme.clientmodule.helpers.AccountsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class MyWebViewClient extends WebViewClient
{
	private Context context;
	private ProgressBar progressBar;
	private RelativeLayout relativeLayout = null;

	public MyWebViewClient(Context context)
	{
		this.context = context;
		this.progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, String url)
	{

		// Only http and https URLs on the server host are fetched here; all others go to the
		// default loading.
		if (url.startsWith("http") && isServerHost(url))
		{
			
			HttpResponse response = Server.load_file(context, AccountsHelper.getUSER(context), url, null);
			try
			{
				final HttpEntity entity = response.getEntity();
				InputStream responseInputStream = response.getEntity().getContent();
				String contentType = "";
				String encoding = "";

				// The WebView takes the bare MIME type and the charset: "text/html; charset=utf-8"
				// gives "text/html" and "utf-8".
				if (entity.getContentType() != null)
				{
					contentType = entity.getContentType().getValue().split(";")[0].trim();
				}
				String charset = EntityUtils.getContentCharSet(entity);
				if (charset != null)
				{
					encoding = charset;
				}
				
				// With no Content-Type header the MIME type stays "", and with no charset the
				// encoding stays "".
				return new WebResourceResponse(contentType, encoding, responseInputStream);

			}
			catch (IOException e)
			{
				if (e.getMessage() != null && !e.getMessage().isEmpty())
				{
					Log.d("WEB_CLIENT_ERROR", e.getMessage());
				}
				e.printStackTrace();
			}
			catch (Exception e)
			{
				if (e.getMessage() != null && !e.getMessage().isEmpty())
				{
					Log.d("WEB_CLIENT_ERROR", e.getMessage());
				}
				e.printStackTrace();
			}
		}
		return super.shouldInterceptRequest(view, url);
	}

	private static boolean isServerHost(String url)
	{
		String host = Uri.parse(url).getHost();
		String domain = UrlHolder.getDomain();
		if (host == null || domain == null || domain.isEmpty())
		{
			return false;
		}
		// Compares case-insensitively after dropping a leading dot from the domain. With domain
		// ".example.com", both "example.com" and "api.example.com" match, but "badexample.com"
		// does not, because the suffix must follow a dot.
		host = host.toLowerCase(Locale.US);
		domain = domain.toLowerCase(Locale.US);
		if (domain.startsWith("."))
		{
			domain = domain.substring(1);
		}
		return host.equals(domain) || host.endsWith("." + domain);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		Log.e("ERROR_HTML", "Error: " + description);
		// Hides the spinner and tells the user that the page failed to load.
		if (progressBar != null)
		{
			progressBar.setVisibility(View.GONE);
			Toast.makeText(context, "Failed to load Page.", Toast.LENGTH_SHORT).show();
		}

		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// A new overlay is added on every page start. An earlier page's overlay still on screen
		// goes first, so the progress bar is free to move to the new one.
		onPageFinished(view, url);
		relativeLayout = new RelativeLayout(context);

		RelativeLayout.LayoutParams relativeLaoutParams = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		RelativeLayout.LayoutParams progressBarLayoutParams = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// CENTER_IN_PARENT reads its second argument as a flag that must be nonzero. getId()
		// returns -1 unless an id was set, and -1 equals RelativeLayout.TRUE.
		progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, progressBar.getId());

		progressBar.setLayoutParams(progressBarLayoutParams);

		ViewGroup parent = (ViewGroup) view.getParent();

		relativeLayout.addView(progressBar);
		// The overlay is added to the WebView's parent, not to the WebView, at full parent size.
		parent.addView(relativeLayout, relativeLaoutParams);
		
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		ViewGroup parent = (ViewGroup)view.getParent();

		// relativeLayout is never reset to null. A second call is harmless, because removeView
		// ignores a view that is not a child.
		if(relativeLayout!=null){
		relativeLayout.removeView(progressBar);

		parent.removeView(relativeLayout);

		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		
		try {
		    // Each link goes to an outside app, and returning true stops the WebView from loading
		    // it. If no activity can handle the URL, false lets the WebView load it itself.
		    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    context.startActivity(i);
		    return true;
		} catch (ActivityNotFoundException e) {
		    e.printStackTrace();
		    return false;
		}

	}
}
