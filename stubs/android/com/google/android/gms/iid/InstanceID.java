// Stand-in for Google Play services' InstanceID (com.google.android.gms:play-services-iid), which needs
// the Google Play services app. GcmRegistrationIntentService only asks for the instance of this app
// (the first commit's shrunk com.google.android.gms.b.a_2.b(Context)) and leaves the result unused.
package com.google.android.gms.iid;

import android.content.Context;

/**
 * Unlike the library class, it has no getId or getToken.
 */
public class InstanceID {

    private static InstanceID instance;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    /** The instance id of this app. */
    public static synchronized InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new InstanceID(app);
        return instance;
    }
}
