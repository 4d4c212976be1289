package com.fensaren.kirolbet.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MenuItem;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.welcome.Welcome;

public class MenuItemsHider {
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void hideExtraMenuItems(Context context, int currentVersion, int wifibMode) {
        if (currentVersion < 241 && wifibMode == 0 && Welcome.deviceType >= Build.VERSION_CODES.HONEYCOMB) {
            MainActivity.optionsMenu.findItem(R.id.camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MainActivity.optionsMenu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MainActivity.optionsMenu.findItem(R.id.map).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
