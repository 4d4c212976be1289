/*
 * Makes spanned text both draw and measure with a given Typeface. Both span callbacks route to
 * applyCustomTypeFace, so the measured width matches the drawn text.
 */
package com.fensaren.kirolbet.fonts;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws its text with the given Typeface (for example one loaded from the
 * assets) instead of looking the family name up among the system fonts.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Styles the typeface itself lacks are faked on the paint.
        int fake = oldStyle & ~tf.getStyle();
        // Example: a paint already set to bold italic (style 3) with a regular typeface (style 0)
        // gives fake 3, so the text is emboldened and skewed by -0.25. With no previous typeface
        // the old style is 0 and nothing is faked.
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
