/*
 * Handles token refresh from the older FirebaseInstanceIdService API by reading the current token
 * and storing it in preferences under "RegistrationToken". A non-empty token sets
 * "sentTokenToServer" to true and an exception sets it to false. Unlike
 * GcmRegistrationIntentService, it posts nothing to a server. In every case it ends with a local
 * "registrationComplete" broadcast.
 */
package com.fensaren.kirolbet.notification;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.PrefsHelper;

/**
 * Servicio para la gestión de los registration ID de las notificaciones
 */
public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String[] topics = {"global"};

    @Override
    public void onTokenRefresh() {
        AppLog.debug("FirebaseInstIdSv", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());

        SharedPreferences sharedPreferences = PrefsHelper.getPrefs(this);

        try {
            // The token is read a second time here; only this value is stored.
            String tk = FirebaseInstanceId.getInstance().getToken();
            AppLog.debug("REGIS", "SENDERID=> " + getString(R.string.gcm_defaultSenderId));
            // A null or empty token stores nothing and leaves "sentTokenToServer" unchanged.
            if ((tk != null) && !tk.isEmpty()) {
                PrefsHelper.saveString("RegistrationToken", tk, this);
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }

        } catch (Exception e) {
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // Sent on success, failure and empty token alike, so listeners learn that an attempt
        // finished, not that it worked.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
