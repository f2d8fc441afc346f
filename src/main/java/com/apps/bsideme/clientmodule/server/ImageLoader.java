/*
 * Wraps the Universal Image Loader singleton: init configures it once with memory and disk caching
 * and a downloader that adds the session cookie for backend hosts, and displayImage initialises it
 * on first use when no one has.
 */
package com.apps.bsideme.clientmodule.server;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.model.BsidemeUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The app's one Universal Image Loader. Images of the backend are fetched with the signed-in
 * user's session cookie.
 */
public class ImageLoader {

	public static final com.nostra13.universalimageloader.core.ImageLoader imageLoader =
			com.nostra13.universalimageloader.core.ImageLoader.getInstance();

	/**
	 * Read by the downloader on each connection, not copied at init, so a later init call changes
	 * the cookie even for a loader already set up.
	 */
	private static BsidemeUser user;

	/** Sets the user whose session goes with the backend's images; the user may be null. */
	public static void init(Context context, BsidemeUser bsidemeUser) {
		// Set before the isInited check, so a second call only swaps the user and keeps the first
		// configuration.
		user = bsidemeUser;
		if (imageLoader.isInited()) return;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(ModuleResourceBugFix.getResourceId(context, "placeholder", "drawable")).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.defaultDisplayImageOptions(options)
				.imageDownloader(new BaseImageDownloader(context.getApplicationContext()) {
					@Override
					protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
						HttpURLConnection connection = super.createConnection(url, extra);
						// Only a URL whose host equals UrlHolder.getDomain() gets the cookie;
						// images from other hosts are fetched without it.
						if (user != null && UrlHolder.getDomain().equals(Uri.parse(url).getHost())) {
							// The cookie has the form sessionName=sessId taken from the current
							// user.
							connection.setRequestProperty("Cookie", user.sessionName + "=" + user.sessId);
						}
						return connection;
					}
				}).build();
		imageLoader.init(config);
	}

	public static void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
		// A first display before init sets up the loader with no user; a later init with a user
		// still adds cookies, since the downloader reads the static field.
		if (!imageLoader.isInited()) init(imageView.getContext(), null);
		imageLoader.displayImage(uri, imageView, listener);
	}
}
