/*
 * Applies the thin italic font from the app's assets to an AutoResizeTextView once the parent
 * constructor has run. The font is therefore in place before any fitting happens in onLayout, so
 * measurements use the right glyph widths.
 */
package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

/**
 * An AutoResizeTextView drawn in the thin italic font.
 */
public class AutoResizeTextViewThinItalic extends AutoResizeTextView {

    private static final String FONT_PATH = "fonts/Gotham-ThinIta.ttf";

    public AutoResizeTextViewThinItalic(Context context) {
        super(context);
        applyFont(context);
    }

    public AutoResizeTextViewThinItalic(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public AutoResizeTextViewThinItalic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // In the layout editor no font is loaded, so previews show the default typeface.
        if (isInEditMode()) {
            return;
        }
        // Each view loads the typeface from the assets again. The file must exist under that path,
        // or createFromAsset fails.
        setTypeface(Typeface.createFromAsset(context.getAssets(), FONT_PATH));
    }
}
