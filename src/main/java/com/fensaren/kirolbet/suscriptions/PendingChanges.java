/*
 * Tracks with a "cambiosPendientes" preference whether subscription changes still have to be sent.
 * markPendingChanges stores "si", and clearPendingChanges stores the empty string that is also the
 * default value read back. syncPendingChanges reloads subscriptions through SuscripcionesManager
 * and then clears the flag, but only when the flag is "si" and a network is connected and
 * available.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fensaren.kirolbet.managers.PrefsHelper;

public class PendingChanges {

    private static SharedPreferences preferences;

    public static void syncPendingChanges(Context context) {
        String cambiosPendientes = PrefsHelper.getPrefs(context).getString("cambiosPendientes", "");

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

        // If either the flag or the network condition fails, nothing is done and the flag stays
        // set for a later call.
        if (cambiosPendientes.equals("si") &&
                networkInfo != null &&
                networkInfo.isConnected() &&
                networkInfo.isAvailable()) {
            SuscripcionesManager.cargarSuscripciones(context);
            // The flag is cleared as soon as cargarSuscripciones returns.
            clearPendingChanges(context);
        }
    }

    public static void markPendingChanges(Context context) {
        preferences = PrefsHelper.getPrefs(context);

        SharedPreferences.Editor userEditor = preferences.edit();
        userEditor.putString("cambiosPendientes", "si");
        // commit writes the value synchronously before returning.
        userEditor.commit();
    }

    public static void clearPendingChanges(Context context) {
        preferences = PrefsHelper.getPrefs(context);

        SharedPreferences.Editor userEditor = preferences.edit();
        userEditor.putString("cambiosPendientes", "");
        userEditor.commit();
    }
}
