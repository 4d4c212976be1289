// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid): hands out the push
// token of this install. The token is made once (a random id) and kept in the app's preferences when
// a Firebase service of the app has run (attach), otherwise for the life of the process.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.stand_in";
    private static final String KEY_TOKEN = "token";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private Context context;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Gives the instance id the app's context, so the token lasts as long as the install. */
    public static synchronized void attach(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance.context != app) {
            // another install (a new Application): read its own token
            instance.context = app;
            instance.token = null;
        }
    }

    /** This install's token, made on first use. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (token == null && context != null) {
                token = prefs().getString(KEY_TOKEN, null);
            }
            if (token == null) {
                // Made locally as random hex; Firebase's getToken fetches a server token and may
                // return null until it arrives.
                token = UUID.randomUUID().toString().replace("-", "");
                if (context != null) prefs().edit().putString(KEY_TOKEN, token).apply();
            }
            return token;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
