/*
 * Header bar with an image and a title, inflated from a default layout or from a layout named by
 * the caller. Either layout is searched for the same two view ids. The fields are protected so
 * subclasses can reach the views and the stored typeface. Three loadView overloads set the image
 * from a drawable resource name, a Drawable or a Bitmap. Each also sets the title from a string
 * resource name and applies the typeface. setText and setFontSizeSP adjust the title afterwards.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class HeaderWidget extends RelativeLayout {

    protected final Context context;
    protected final ImageView imageView;
    protected final TextView textView;
    protected final Typeface typeFace;

    public HeaderWidget(Context context, AttributeSet attrs, Typeface typeface) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(ModuleResourceBugFix.getResourceId(this.context,
                "menu_header", "layout"), this, true);
        imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(
                this.context, "iv_menu_header", "id"));
        textView = (TextView) findViewById(ModuleResourceBugFix.getResourceId(
                this.context, "tv_menu_header", "id"));
        typeFace = typeface;
    }

    /**
     * Same as the three-argument constructor, except the layout name comes from resource. If that
     * layout lacks an id, findViewById leaves the matching field null. The name-based loadView
     * checks imageView for null before using it.
     */
    public HeaderWidget(Context context, AttributeSet attrs, Typeface typeface, String resource) {
        super(context, attrs);

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(ModuleResourceBugFix.getResourceId(this.context,
                resource, "layout"), this, true);
        imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(
                this.context, "iv_menu_header", "id"));
        textView = (TextView) findViewById(ModuleResourceBugFix.getResourceId(
                this.context, "tv_menu_header", "id"));
        typeFace = typeface;
    }

    public void loadView(String imageResourceName, String textResourceName) {

        // The image changes only when the view exists, the name is non-empty and it resolves to a
        // non-zero id. Otherwise the current image stays.
        if (imageView != null && !TextUtils.isEmpty(imageResourceName)) {
            int imageRes = ModuleResourceBugFix.getResourceId(context,
                    imageResourceName, "drawable");
            if (imageRes != 0) {
                imageView.setImageResource(imageRes);
            }
        }

        if (!TextUtils.isEmpty(textResourceName)) {
            int textRes = ModuleResourceBugFix.getResourceId(context,
                    textResourceName, "string");
            // A zero id skips setText and keeps the layout's text. The typeface below is applied
            // either way.
            if (textRes != 0) {
                textView.setText(textRes);
            }
        }

        textView.setTypeface(typeFace);
    }

    public void loadView(Drawable image, String textResourceName) {

        // A null drawable leaves the current image. The title rules match the name-based overload.
        if (image != null) {
            imageView.setImageDrawable(image);
        }

        if (!TextUtils.isEmpty(textResourceName)) {
            int textRes = ModuleResourceBugFix.getResourceId(context,
                    textResourceName, "string");
            if (textRes != 0) {
                textView.setText(textRes);
            }
        }

        textView.setTypeface(typeFace);
    }

    public void loadView(Bitmap image, String textResourceName) {

        // Bitmap variant: a null bitmap leaves the current image, and the title handling is the
        // same as in the other overloads.
        if (image != null) {
            imageView.setImageBitmap(image);
        }

        if (!TextUtils.isEmpty(textResourceName)) {
            int textRes = ModuleResourceBugFix.getResourceId(context,
                    textResourceName, "string");
            if (textRes != 0) {
                textView.setText(textRes);
            }
        }

        textView.setTypeface(typeFace);
    }

    /**
     * Takes literal text, not a resource name, and does not reapply the typeface.
     */
    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * size is in scaled pixels, so it follows the user's font scale; for example, 18 sets the text
     * to 18sp.
     */
    public void setFontSizeSP(int size) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
