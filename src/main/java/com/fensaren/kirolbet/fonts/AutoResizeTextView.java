/*
 * Shrinks text to fit its bounds. Text changes, size changes and setTextSize only mark the view as
 * needing a resize, and onLayout does the fitting once the final bounds are known. resizeText then
 * steps the size down from the largest allowed value, tests each candidate with a throw-away
 * layout in fits, and applies the result without touching the stored maximum.
 */
package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text size, down to a minimum, until the text fits its bounds. The
 * size given in the layout (or through setTextSize) is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    private float maxTextSize;
    private float minTextSize;
    private boolean needsResize = false;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Captures the size set in the layout XML as the upper bound. The lower bound is 8 sp
        // converted to pixels for this screen, for example 16 px at a density of 2.
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        needsResize = true;
        // A text change may leave the view's size the same, so requestLayout is needed to get
        // onLayout called and the new text fitted.
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        needsResize = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || needsResize) {
            // Compound padding includes any drawables, so these limits are the space actually left
            // for the text.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingTop() - getCompoundPaddingBottom();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Picks the largest size from maxTextSize down to minTextSize, in 1px steps, at which the
     * text fits width x height.
     */
    public void resizeText(int width, int height) {
        CharSequence text = getText();
        if (text == null || text.length() == 0 || width <= 0 || height <= 0 || maxTextSize <= 0) {
            return;
        }

        float size = maxTextSize;
        while (size > minTextSize && !fits(text, size, width, height)) {
            // The size drops in 1 px steps, clamped at the minimum. From 48 px with a 16 px floor
            // this takes at most 32 steps, and text that never fits ends at 16 px and may be
            // clipped.
            size = Math.max(minTextSize, size - 1);
        }

        if (size != getTextSize()) {
            // super.setTextSize is called so the override above does not overwrite maxTextSize
            // with the shrunk size. Longer text can then shrink, and shorter text later grows back
            // up to the maximum.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        needsResize = false;
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        // A single-line view must fit the whole text on one line, which StaticLayout would wrap
        // instead, so its width is measured directly.
        if (getMaxLines() == 1 && paint.measureText(text, 0, text.length()) > width) {
            return false;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true);
        // getMaxLines is negative when no line limit is set, and then only the height decides
        // whether the text fits.
        return layout.getHeight() <= height
                && (getMaxLines() < 0 || layout.getLineCount() <= getMaxLines());
    }
}
