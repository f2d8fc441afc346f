package com.apps.bsideme.clientmodule.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image that keeps its picture's proportions at the width it is given. */
public class ScaledImageView extends ImageView {

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets a wrap_content height follow the picture's aspect ratio at the given width.
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
