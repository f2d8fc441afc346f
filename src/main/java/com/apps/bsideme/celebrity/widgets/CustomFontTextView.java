/*
 * A TextView that, whether built from code or from XML, takes its typeface from its context when
 * that context implements ICelebrityActivity.
 */
package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.apps.bsideme.celebrity.interfaces.ICelebrityActivity;

/** A text view in the font of the activity that holds it. */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(Context context) {
        super(context);
        applyFont(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // Skipped in the layout editor and when the context is not an ICelebrityActivity, which
        // leaves the default typeface.
        if (!isInEditMode() && context instanceof ICelebrityActivity) {
            setTypeface(((ICelebrityActivity) context).getTypeface());
        }
    }
}
