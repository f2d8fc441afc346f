/*
 * Header bar with a back icon and a title, inflated from a layout whose resource and view ids are
 * looked up by string name and type through ModuleResourceBugFix. The constructor inflates the
 * layout, finds both views and stores the typeface. Call loadView afterwards to set the title and
 * apply that typeface.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class BackHeaderWidget extends RelativeLayout {

	private final Context context;
	private final ImageView imageView;
	private final TextView textView;
	private final Typeface typeFace;

	public BackHeaderWidget(Context context, AttributeSet attrs, Typeface typeface) {
		super(context, attrs);

		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing true attaches the inflated views to this widget, which the findViewById calls
		// below depend on.
		inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "header_action_back", "layout"), this, true);
		imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "iv_header_back", "id"));
		textView = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "tv_header_text", "id"));
		typeFace = typeface;
	}

	public void loadView(String textResourceName) {

		// A null or empty name leaves the layout's own text in place, but the typeface is still
		// applied.
		if (!TextUtils.isEmpty(textResourceName)) {
			textView.setText(ModuleResourceBugFix.getResourceId(context, textResourceName, "string"));
		}
		textView.setTypeface(typeFace);
	}

}
