// Stand-in for Crashlytics (com.crashlytics.android, Fabric's crash reporter, not served here): once
// started by Fabric.with it writes every uncaught exception to the log (tag "Crashlytics") and then hands
// it on to the handler that was there before, so a crash still ends the app as it would. Nothing is sent.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";
    private static boolean handlerInstalled;

    @Override
    protected void onStart(Context context) {
        synchronized (Crashlytics.class) {
            if (handlerInstalled) {
                return;
            }
            handlerInstalled = true;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "Crash in thread " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }
}
