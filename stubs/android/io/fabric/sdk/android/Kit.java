// Stand-in for Fabric's Kit (io.fabric.sdk.android, the Fabric SDK, not served here): one service
// (Crashlytics, CrashlyticsNdk) that Fabric.with starts with the app's context.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric's own Kit is generic and is started through doInBackground.
 */
public abstract class Kit {

    /** Starts the kit; Fabric.with calls it once per kit with the application context. */
    protected abstract void onStart(Context context);
}
