/*
 * A plain Button subclass whose three constructors pass straight to Button's; layout inflation
 * from XML calls the two-argument one.
 */
package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A button of the start screen. */
public class CustomButton extends Button {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
