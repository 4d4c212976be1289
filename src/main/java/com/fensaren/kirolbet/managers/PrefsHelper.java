/*
 * Reads and writes values in the "KJ_USER_PREFS" file for any context; each method fetches the
 * file again into the static field before using it, so no setup call is needed. Writes use commit,
 * which saves synchronously.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensaren.kirolbet.R;

/**
 * Ayuda a la gestión de ficheros de preferencias
 */
public class PrefsHelper {
    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
    }

    public static String getHost(Context context){
        prefs= getPrefs(context);
        // The community host falls back to the host string resource when none is saved.
        return prefs.getString("hostComunidad",context.getString(R.string.host));
    }

    public static String getCommunityId(Context context){
        prefs= getPrefs(context);
        return prefs.getString("idComunidad","");
    }

    public static void saveString(String key, String value, Context context) {
        prefs = PrefsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveLong(String key, long value, Context context) {
        prefs = PrefsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static String getString(String key, Context context) {
        prefs = PrefsHelper.getPrefs(context);
        // A missing key gives an empty string, which is why callers test for "" as well as null.
        return prefs.getString(key, "");
    }

    public static void setMandatoryUpdate(Context context, boolean updateObligatoria) {
        prefs = PrefsHelper.getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("modoActuObligatoria", updateObligatoria);
        editor.commit();
    }


}
