/*
 * Reads the device's SDK level and this app's version name from the package manager.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class ApiLevelUtils {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package lookup failing gives an empty string instead of an exception to the
            // caller.
            return "";
        }
    }
}
