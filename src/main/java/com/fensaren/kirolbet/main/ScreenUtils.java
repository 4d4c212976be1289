/*
 * Reads display facts for the current configuration: the orientation code and the window's display
 * width in pixels.
 */
package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import com.fensaren.kirolbet.managers.ApiLevelUtils;

public class ScreenUtils {

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
	
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(android.support.v7.app.AppCompatActivity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();

		// The Point-based getSize is used above API level 12, and older levels fall back to
		// Display.getWidth.
		if (ApiLevelUtils.getApiLevel() > Build.VERSION_CODES.HONEYCOMB_MR1) {
			Point size = new Point();
			display.getSize(size);
		    return size.x;
		} else return display.getWidth();
	}
}
