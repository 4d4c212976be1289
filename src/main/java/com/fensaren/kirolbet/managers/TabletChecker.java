/*
 * Counts a screen as a tablet when its size class is large or larger.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.res.Configuration;

public class TabletChecker {

    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
