package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A square image button of the start screen, with the same drawer position as CustomSquareButton.
 */
public class CustomSquareImageView extends ImageView {

    private Integer menu;

    /**
     * Built from code, it has no menu, and no setter exists to give it one.
     */
    public CustomSquareImageView(Context context) {
        super(context);
    }

    public CustomSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the same styleable as CustomSquareButton, so both views accept the same menu
        // attribute.
        menu = CustomSquareButton.readMenu(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width spec passed twice, so the view is as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public Integer getMenu() {
        return menu;
    }
}
