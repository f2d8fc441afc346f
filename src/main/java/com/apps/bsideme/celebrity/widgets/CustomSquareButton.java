package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.apps.bsideme.celebrity.R;

/**
 * A square start-screen button. Its menu attribute is its position in the drawer; without one
 * it stays out of the drawer.
 */
public class CustomSquareButton extends CustomButton {

    private Integer menu;

    /**
     * Built from code, the button has no menu until setMenu gives it one.
     */
    public CustomSquareButton(Context context) {
        super(context);
    }

    public CustomSquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        menu = readMenu(context, attrs);
    }

    /** The menu attribute of a start-screen view, null when it has none. */
    static Integer readMenu(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSquareButton);
        // hasValue tells an absent attribute, which gives null and keeps the button out of the
        // drawer, apart from a real position 0.
        Integer menu = a.hasValue(R.styleable.CustomSquareButton_menu)
                ? a.getInt(R.styleable.CustomSquareButton_menu, 0) : null;
        // Returns the array to the framework's pool, so it must not be read after this line.
        a.recycle();
        return menu;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed as the height too, so the height always equals the measured
        // width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public Integer getMenu() {
        return menu;
    }

    public void setMenu(Integer menu) {
        this.menu = menu;
    }
}
