/*
 * Small icon-and-text view inflated from a layout looked up by name. SetContent fills it: it shows
 * or hides the icon depending on whether a drawable is given, then sets the text.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class CommentCountWidget extends LinearLayout {
	
	private final Context context;
	private final ImageView imageView;
	private final TextView  textView;
	

	public CommentCountWidget(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(ModuleResourceBugFix.getResourceId(this.context,"wid_comment_count","layout"), this, true);
		imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "iv_ccw_icon", "id"));
		textView = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "iv_ccw_text", "id"));
                
	}

	public void SetContent(Drawable image, String text) {
            // A null drawable hides the icon with GONE so the text takes its space. Otherwise the
            // drawable is set as the background, not the image source, and made VISIBLE again in
            // case an earlier call hid it. The text is set in both cases.
            if (image == null) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setBackgroundDrawable(image);
                imageView.setVisibility(View.VISIBLE);
            }
            textView.setText(text);
	}
}
