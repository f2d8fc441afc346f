/*
 * Frame holding an image view and a progress bar, inflated from wid_thumbnail. loadImage hands the
 * URI to ImageLoader and swaps visibility as loading progresses: the spinner shows while loading,
 * then the image on success, and neither on failure. setBitmap and setDrawable bypass loading and
 * set the image directly. Backgrounds set after construction go to the inner image view instead of
 * the frame.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ThumbnailWidget extends FrameLayout {

	private final ImageView imageView;
	private final ProgressBar progress;
	private final Context context;

	public ThumbnailWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "wid_thumbnail", "layout"), this, true);
		
		imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "iv_image_icon", "id"));
		progress = (ProgressBar) findViewById(ModuleResourceBugFix.getResourceId(this.context, "pb_image_progress", "id"));

	}
	
	/**
	 * Visibility is driven only by the listener callbacks, so it follows the order of
	 * ImageLoader's start, complete or failed events for this call.
	 */
	public void loadImage(String uri) {
		ImageLoader.displayImage(uri, imageView, new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progress.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progress.setVisibility(View.GONE);
				// A failed load hides the image entirely instead of showing a fallback.
				imageView.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// The progress bar is reset to zero at each new load.
				progress.setProgress(0);
				progress.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Does not change visibility, so after a failed load the new bitmap stays hidden until a later
	 * load succeeds.
	 */
	public void setBitmap(Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
	}
	
	public void setDrawable(Drawable drawable) {
		imageView.setImageDrawable(drawable);
	}
	
	@SuppressWarnings("deprecation")
    @Override
	public void setBackgroundDrawable(Drawable drawable) {
	    // The base constructor applies a layout's background before the image view exists.
	    if (imageView == null)
	        super.setBackgroundDrawable(drawable);
	    else
	        imageView.setBackgroundDrawable(drawable);
	}
}
