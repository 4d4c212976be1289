// Stand-in for Firebase's FirebaseInstanceIdService (com.google.firebase:firebase-iid, removed from the
// served versions): a Service whose onTokenRefresh the app overrides. Whoever plays Firebase (a test,
// the start) calls onTokenRefresh when this install's token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // the instance id keeps this install's token in the app's preferences
        FirebaseInstanceId.attach(getApplicationContext());
    }

    /** Called when this install's token has been refreshed; read it with FirebaseInstanceId.getInstance().getToken(). */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
