/*
 * Moves the camera, share and map items of MainActivity's static options menu into the overflow
 * when the screen size is under 241, the orientation is undefined and Welcome.apiLevel is at least
 * Honeycomb. The menu must already exist.
 */
package com.fensaren.kirolbet.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.MenuItem;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.welcome.Welcome;

public class MenuItemsHider {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void hideExtraMenuItems(Context context, int screenSize, int orientation) {
        if (screenSize < 241 && orientation == Configuration.ORIENTATION_UNDEFINED && Welcome.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
            MainActivity.optionsMenu.findItem(R.id.camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MainActivity.optionsMenu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MainActivity.optionsMenu.findItem(R.id.map).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
