/*
 * Checkbox-like control built from an inflated layout: a clickable inner container, a button whose
 * background draws the box, and a label. The constructor reads the label from a styleable text
 * attribute, and setText or setContent can change it later. Clicks and the selected state go to
 * the inner container, not to this view. Callers therefore toggle selection through
 * setOnClickListener and setSelected.
 */
package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apps.bsideme.clientmodule.helpers.ModuleResourceBugFix;

public class CheckBoxWidget extends LinearLayout {

	private final Context context;
	private LinearLayout llCheckboxWidget;
	private TextView tvText;
	private Button btnCheckBox;
	private String text = null;

	public CheckBoxWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(ModuleResourceBugFix.getResourceId(context, "wid_checkbox", "layout"), this, true);
		llCheckboxWidget = (LinearLayout) findViewById(ModuleResourceBugFix.getResourceId(context, "ll_wid_checkbox", "id"));
		btnCheckBox = (Button) findViewById(ModuleResourceBugFix.getResourceId(context, "btn_checkbox", "id"));
		tvText = (TextView) findViewById(ModuleResourceBugFix.getResourceId(context, "tv_text", "id"));

		// The styleable array is fetched by name at runtime. With defStyleAttr and defStyleRes
		// both 0, only values from attrs and the theme are read.
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ModuleResourceBugFix.getResourceDeclareStyleableIntArray(context, "CheckBoxWidget"), 0, 0);

		try {
			// The attribute index is also resolved by name. getString returns null when the
			// attribute is absent, and the label is then shown empty.
			text = a.getString(ModuleResourceBugFix.getResourceId(context, "CheckBoxWidget_text", "styleable"));
			tvText.setText(text);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	/**
	 * Only the displayed label changes here, not the stored text field, so getText still returns
	 * the earlier value.
	 */
	public void setContent(String text) {
		tvText.setText(text);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		if (tvText != null) {
			tvText.setText(text);
		}
	}

	/**
	 * Listeners go to the inner container, so taps on it reach the listener while this outer
	 * layout registers none.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		llCheckboxWidget.setOnClickListener(listener);
	}

	/**
	 * isSelected and setSelected both read and write the inner container, so they stay consistent
	 * with each other. The outer layout's own selected flag is not touched by either.
	 */
	@Override
	public boolean isSelected() {
		return llCheckboxWidget.isSelected();
	}

	@Override
	public void setSelected(boolean selected) {
		llCheckboxWidget.setSelected(selected);
	}

	public void setBackground(int resid) {
		btnCheckBox.setBackgroundResource(resid);
	}

	public void setTextColor(int color) {
		tvText.setTextColor(color);
	}
}
