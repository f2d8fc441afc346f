/*
 * SeekBar that paints a bold, white, centred text label over itself. setOverlayText stores the
 * label and asks for a redraw. onSizeChanged picks the largest font size from 40 down to 10 whose
 * measured width fits the view width minus a fixed margin. onDraw then paints with that size. The
 * label must be set before the first size change or draw, because both measure or draw it.
 */
package com.apps.bsideme.celebrity.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * This class extends seekbar and place arbitrary text in center of it
 */

public class SeekBarWithText extends SeekBar{

    private static final int maxTextSize = 40;
    private static final int minTextSize = 10;
    private static final int textMargin = 6;

    /**
     * This total is subtracted from the view width to get the space the label may use.
     */
    private static final int leftPlusRightTextMargins = 212;

    protected String overlayText;

    protected Paint textPaint;

    public SeekBarWithText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        prepareTextAttr();

    }

    public SeekBarWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
        prepareTextAttr();

    }

    public SeekBarWithText(Context context) {
        super(context);
        getResources();
        prepareTextAttr();

    }

    private void prepareTextAttr()
    {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a width of 500 leaves 288 for the text.
        setFontSmallEnoughToFit(w - leftPlusRightTextMargins);
    }

    protected void setFontSmallEnoughToFit(int availableSpace)
    {
        // The size starts at the maximum and steps down by one until the text fits or the minimum
        // is reached. A label 400 wide at size 40 needs 288 or less, which lands near size 28.
        int safeFontSize = maxTextSize;
        textPaint.setTextSize(safeFontSize);
        float w = textPaint.measureText(overlayText);
        // At the floor of 10 the loop stops even if the text still overflows.
        while (w > availableSpace && safeFontSize > minTextSize)
        {
            textPaint.setTextSize(--safeFontSize);
            w = textPaint.measureText(overlayText);
        }
    }

    public void setOverlayText(String aText) {
        overlayText = aText;
        // This only schedules a redraw. The font size is recomputed only on the next size change,
        // so a longer label keeps the old size.
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();

        // The x coordinate is the centre because the paint aligns text to the centre. The baseline
        // is half the height plus half the text size, which roughly centres the glyphs vertically.
        canvas.drawText(overlayText,//
                getWidth() / 2,//
                getHeight() / 2 + textPaint.getTextSize()/2f,//
                textPaint);
        canvas.restore();
    }
}
