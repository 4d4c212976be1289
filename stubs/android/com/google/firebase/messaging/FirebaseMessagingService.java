// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging),
// which cannot be had here and needs Google's push servers. Only what the app's Fcm* services use:
// a Service whose onMessageReceived / onNewToken the app overrides. Whoever plays the push server
// (a test, the start) hands a RemoteMessage to onMessageReceived, or a token to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // the instance id keeps this install's token in the app's preferences
        FirebaseInstanceId.attach(getApplicationContext());
    }

    /** Called with each push message received. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when this install gets a new token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
