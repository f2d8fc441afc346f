/*
 * Downloads one image off the main thread, then renders the HTML into the TextView again, handing
 * that image to the one img tag whose source matches the URL that was fetched.
 */
package com.apps.bsideme.clientmodule.misc;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches one image of an HTML text and sets the text again with that image in place.
 */
public class HttpGetDrawableTask extends AsyncTask<String, Void, Drawable> {

	private final TextView textView;
	private final String html;
	private final Activity activity;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs those in that order.
	 */
	private String source;

	public HttpGetDrawableTask(TextView textView, String html, Activity activity) {
		this.textView = textView;
		this.html = html;
		this.activity = activity;
	}

	@Override
	protected Drawable doInBackground(String... sources) {
		source = sources[0];
		try (InputStream input = new URL(source).openStream()) {
			// Any failure, or a stream that does not decode, yields null and leaves the text as it
			// was.
			return Drawable.createFromStream(input, source);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(final Drawable drawable) {
		// A finishing activity gets no update.
		if (drawable == null || activity.isFinishing()) return;
		// Html draws an image within its bounds, so without them it would take no space.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		textView.setText(Html.fromHtml(html, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String imageSource) {
				// Every other img source gets null and no fetched image.
				return imageSource.equals(source) ? drawable : null;
			}
		}, null));
	}
}
