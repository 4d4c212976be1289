// Stand-in for CrashlyticsNdk (com.crashlytics.android.ndk, Fabric's native-crash reporter, not served
// here): the app has no native code of its own here, so starting it only notes that it runs.
package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {

    @Override
    protected void onStart(Context context) {
        Log.i("CrashlyticsNdk", "native crash reporting started for " + context.getPackageName());
    }
}
