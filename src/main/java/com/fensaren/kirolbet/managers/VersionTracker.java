/*
 * Detects a fresh install or an update by comparing the current versionName with a value stored
 * per community, and reports it through DeviceInfoSender. sendPendingInfo first resends any
 * install or update report still flagged as pending, then handles a new install or update by
 * setting the flag, saving the version name and sending. The constructor stores context and prefs
 * in static fields that the static methods also use, so it must run before them; the getters
 * reload prefs only when it is null and still need context.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.PantallaCorporativa;

import org.json.JSONException;

public class VersionTracker {
    private static SharedPreferences prefs;
    private static Context context;

    public VersionTracker(Context context, SharedPreferences prefs){
        VersionTracker.context = context;
        VersionTracker.prefs = prefs;
    }

    public void sendPendingInfo() {
        if (hasPendingInstallInfo() || hasPendingUpdateInfo()) {
            AppLog.log("actu", "Hay info pendiente");
            if (hasPendingInstallInfo()) {
                AppLog.log("actu", "Envio info instalacion pendiente");
                sendInstallInfo(true);
            }
            if (hasPendingUpdateInfo()) {
                AppLog.log("actu", "Envio info actualizacion pendiente");
                sendUpdateInfo(true);
            }
        }
        // Runs after the resends, so a fresh install with nothing pending sets the flag and sends
        // once with pendingFlag false; if the flag was already set, only the resend above runs.
        if (!hasPendingInstallInfo() && !hasPendingUpdateInfo() && isFreshInstall()) {
            AppLog.log("actu", "Se acaba de instalar envio la info");
            saveBoolean("infoInstalacionPendiente_" + PrefsHelper.getCommunityId(context), true);
            saveInstalledVersion();
            sendInstallInfo(false);
        }
        // While the update flag is set this branch does nothing, leaving the report to the resend
        // block.
        if (isUpdated() && !hasPendingUpdateInfo()) {
            AppLog.log("actu", "Se acaba de actualizar envio la info");
            saveBoolean("infoActualizacionPendiente_" + PrefsHelper.getCommunityId(context), true);
            saveUpdatedVersion();
            sendUpdateInfo(false);
        }
    }


    private void saveInstalledVersion() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionInstalacion", getAppVersionName());
        editor.commit();
    }

    private void saveUpdatedVersion() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("versionActualizacion", getAppVersionName());
        editor.commit();
    }

    private boolean hasPendingUpdateInfo() {
        // Pending flags and the last version are keyed with the community id, so each community
        // keeps its own state.
        return prefs.getBoolean("infoActualizacionPendiente_" + PrefsHelper.getCommunityId(context), false);
    }


    private boolean hasPendingInstallInfo() {
        return prefs.getBoolean("infoInstalacionPendiente_" + PrefsHelper.getCommunityId(context), false);
    }

    public static void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean isFreshInstall() {
        AppLog.log("actu", "UltimaVersionCodigo=> " + getLastVersionCode());
        // "0" is the default when no version was saved for the current community, so switching to
        // a community without one also reads as a fresh install.
        if (getLastVersionCode().equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    public String getLastVersionCode() {
        return (prefs.getString("ultimaVersionCodigoGuardada_" + PrefsHelper.getCommunityId(context), "0"));
    }

    private boolean isUpdated() {
        String ultimaVersionCodigoGuardada = getLastVersionCode();
        // The stored value is compared with versionName; it stays true until DeviceInfoSender's
        // answer records the current name through saveLastVersionCode.
        if (ultimaVersionCodigoGuardada.equals(getAppVersionName()) || ultimaVersionCodigoGuardada.equals("0")) {
            return false;
        } else {
            // Where config_comunidades_sin_descarga is "1", an update also initializes
            // communities; a JSONException there is printed and the method still returns true.
            if (context.getString(R.string.config_comunidades_sin_descarga).equals("1") == true) {
                PantallaCorporativa ventanaCorporativa = new PantallaCorporativa();
                try {
                    ventanaCorporativa.initCommunities(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }


    private void sendInstallInfo(boolean pendingFlag) {
        new DeviceInfoSender(context, getAppVersionName(), false, pendingFlag);
    }

    private void sendUpdateInfo(boolean pendingFlag) {
        new DeviceInfoSender(context, getAppVersionName(), true, pendingFlag);
    }

    /**
     * This versionName is what gets saved, sent and compared with the stored last version.
     */
    public String getAppVersionName() {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionName;
    }

    /**
     * Falls back to the current time in milliseconds when no install date is saved, so the result
     * changes on every call until one is.
     */
    public static String getInstallDate() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        String fechaInstalacion = prefs.getString("fechaInstalacion", "0");
        if (fechaInstalacion.equals("0")) {
            return getCurrentTimestamp();
        } else {
            return fechaInstalacion;
        }
    }

    public static String getUpdateDate() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        // Unlike getInstallDate, a missing update date returns "0" and not the current time.
        return prefs.getString("fechaActualizacion", "0");
    }

    public static String getCurrentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getSavedUpdateVersion() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        return prefs.getString("versionActualizacion", "0");
    }

    public static String getSavedInstallVersion() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        }
        return prefs.getString("versionInstalacion", "0");
    }

    /**
     * Writes under the current community's key, which getLastVersionCode reads back for
     * isFreshInstall and isUpdated.
     */
    public static void saveLastVersionCode(String lastVersionCode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ultimaVersionCodigoGuardada_" + PrefsHelper.getCommunityId(context), lastVersionCode);
        editor.commit();
    }
}
