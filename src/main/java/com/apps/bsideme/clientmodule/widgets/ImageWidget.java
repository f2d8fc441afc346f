/*
 * Image view with a progress bar that loads a picture from a path through the module's ImageLoader
 * and can make it pinch-zoomable. The listener passed to the loader drives the UI. The progress
 * bar appears when loading starts and hides on completion or failure, and the image view is shown
 * on success. Zoom is attached only after a successful load, by wrapping the same image view in a
 * PhotoViewAttacher.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;
import com.apps.bsideme.clientmodule.server.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageWidget extends RelativeLayout {

    private final ImageView imageView;
    private final Context context;
    private final ProgressBar progress;
    /**
     * Null until a zooming load completes. A later non-zooming load does not clear it.
     */
    PhotoViewAttacher mAttacher;

    public ImageWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(ModuleResourceBugFix.getResourceId(this.context,"wid_image","layout"), this, true);

        imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "iv_image_icon", "id"));
        progress = (ProgressBar) findViewById(ModuleResourceBugFix.getResourceId(this.context, "pb_image_progress", "id"));
    }

    public void loadZoomingImage(String path, final boolean isZooming) {

        ImageLoader.displayImage(path, imageView,new SimpleImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Reset to 0 before showing, so the bar does not start from an earlier load's value.
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            progress.setVisibility(View.GONE);
            // On failure the image view itself is hidden until a later load completes.
            imageView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            progress.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Each zooming completion creates a new attacher and replaces the reference to any
            // earlier one. update() makes it take the newly loaded drawable into account.
            if (isZooming) {
                    
                    mAttacher = new PhotoViewAttacher(imageView);
                    mAttacher.update();
                }
        }
        });
    }

    /**
     * Plain load without zoom, which still shows progress and hides the view on failure.
     */
    public void loadImage(String path) {
        loadZoomingImage(path, false);
    }

    /**
     * Sets the bitmap directly, bypassing the loader and progress bar. Visibility is unchanged, so
     * a view hidden by a failed load stays hidden.
     */
    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setScaleType(ImageView.ScaleType scaleType){
        // A null scale type is ignored and the current one is kept.
        if(scaleType != null)
            imageView.setScaleType(scaleType);
    }

}
