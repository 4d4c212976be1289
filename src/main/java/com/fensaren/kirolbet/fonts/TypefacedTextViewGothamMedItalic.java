/*
 * A TextView that, when built from a layout, replaces its typeface with the asset font whose path
 * is held in a string resource.
 */
package com.fensaren.kirolbet.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fensaren.kirolbet.R;

public class TypefacedTextViewGothamMedItalic extends TextView {

    public TypefacedTextViewGothamMedItalic(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout editor's preview the asset load is skipped, so the view keeps the default
        // typeface.
        if (isInEditMode()) {
            return;
        }

        String fontName = context.getString(R.string.fuente_menu_lateral);
        if (fontName != null) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            setTypeface(typeface);
        }
    }
}
