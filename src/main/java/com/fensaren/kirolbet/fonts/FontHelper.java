/*
 * Loads a typeface from the given asset path and sets it on a view that must be a TextView. A null
 * path leaves the view unchanged.
 */
package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class FontHelper {

    public static void applyTypeface(View textView, Context context, String fontPath) {
        if (fontPath != null) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
            ((TextView) textView).setTypeface(typeface);
        }
    }
}
