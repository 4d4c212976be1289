/*
 * Tracks the cached menu JSON for the current community and language: whether its file exists in
 * the app's files directory, whether a bundled def_ asset exists, and when the cache expires. The
 * expiry is a millisecond timestamp stored under the file's own name; updateMenuDataExpiry writes
 * it through PrefsHelper.saveLong, while isMenuDataExpired reads it from the prefs it is given, so
 * the check sees new values only if those prefs are the store saveLong writes to.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class MenuDataCache {
    public static boolean menuDataExists(Context context) {
        String communityId = PrefsHelper.getCommunityId(context);
        String language = LocaleManager.getSavedLanguage(context);

        File menuDataPath = new File(context.getFilesDir() + "/menuData_" + communityId + "_" + language + ".json");
        return menuDataPath.exists();
    }

    /**
     * list("") lists the top level of the assets folder; on IOException the array stays empty and
     * the result is false.
     */
    public static boolean assetExists(Context context, String communityId) {
        String[] files = {};
        try {
            files = context.getResources().getAssets().list("");
        } catch (IOException e) {}

        return Arrays.asList(files).contains("def_" + communityId + ".json");

    }

    public static boolean isMenuDataExpired(Context context, SharedPreferences prefs) {

      String communityId = PrefsHelper.getCommunityId(context);
      String language = LocaleManager.getSavedLanguage(context);

      // Recuperar la caducidad actual
      Long validoHasta = prefs.getLong("menuData_" + communityId + "_" + language + ".json", 0);

        AppLog.log("info","validoHasta =>" + validoHasta + " currentMillis =>"  + System.currentTimeMillis());

      // A missing key returns the default 0, which counts as expired.
      if(validoHasta == 0)
            return true;

      // Si está caducado
      if(System.currentTimeMillis() > validoHasta)
          return true;

      return false;
    }

    public static void updateMenuDataExpiry(Context context, SharedPreferences prefs) {
        // Example: at 1,000,000 ms with the resource set to 3600000, the cache is valid until
        // 4,600,000 ms.
        Long validoHasta = System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadContenidoMenuMiliseconds));

        String communityId = PrefsHelper.getCommunityId(context);
        String language = LocaleManager.getSavedLanguage(context);

        PrefsHelper.saveLong("menuData_" + communityId + "_" + language + ".json", validoHasta, context);

    }
}
