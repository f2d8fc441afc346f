/*
 * Compound view of an icon and a label, inflated from the wid_social layout. The two parts can be
 * set in XML through the attributes of the SocialWidget styleable, which the constructor reads
 * after inflation, or later through the setters.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

/**
 * Widget for displaying image and text
 */
public class SocialWidget extends LinearLayout {

	private final Context context;

	private final TextView textView;
	private final ImageView imageView;
	
	public SocialWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation has to happen before the attribute loop, because the setters it calls write
		// into the inflated views.
		inflater.inflate(ModuleResourceBugFix.getResourceId(this.context, "wid_social", "layout"), this, true);
		
		textView = (TextView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "tv_social_text", "id"));
		imageView = (ImageView) findViewById(ModuleResourceBugFix.getResourceId(this.context, "iv_social_icon", "id"));

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, ModuleResourceBugFix.getResourceDeclareStyleableIntArray(this.context, "SocialWidget"));
        
        // getIndexCount covers only the attributes actually given in XML, so any omitted attribute
        // leaves the layout's default in place.
        for (int i = 0, count = styledAttributes.getIndexCount(); i < count; i++) {
        	int index = styledAttributes.getIndex(i);
        	// positions within the SocialWidget styleable: 0 = icon, 1 = text
        	switch (index) {
        	case 0:
        		setContentIcon(styledAttributes.getDrawable(index));
        		break;
    		case 1:
    			setContentText(styledAttributes.getString(index));
    			break;
        	}
        }

        // Returns the TypedArray to the framework for reuse, so it must not be read after this
        // line.
        styledAttributes.recycle();
	}
	
	public void setContent(String text, Drawable icon ) {
		setContentText(text);
		setContentIcon(icon);
	}
	
	public void setContentText(String text) {
		this.textView.setText(text);
	}
	
	public void setContentIcon(Drawable icon) {
	    // Setting an icon always makes the icon view visible, even when the drawable passed is
	    // null.
	    imageView.setVisibility(VISIBLE);
		this.imageView.setImageDrawable(icon);
	}
}
