package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.apps.bsideme.celebrity.R;

/**
 * A square image button of the start screen, with the same drawer position as CustomSquareButton.
 */
public class CustomSquareImageView extends ImageView {

    private Integer menu;

    public CustomSquareImageView(Context context) {
        super(context);
    }

    public CustomSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSquareButton);
        if (a.hasValue(R.styleable.CustomSquareButton_menu)) {
            menu = a.getInt(R.styleable.CustomSquareButton_menu, 0);
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public Integer getMenu() {
        return menu;
    }
}
