/*
 * Writes one log line under the "Analytics" tag for each screen shown and each activity start or
 * stop. The three static methods share only that tag and keep no state, so calls in any order
 * simply append lines.
 */
package com.fensaren.kirolbet.analytics;

import android.app.Activity;

import com.fensaren.kirolbet.main.AppLog;

/**
 * Records the screens shown and the activities' start and stop. There is no analytics
 * library in the app, so the records go to the app's log.
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";

    public static void trackScreen(Activity activity, String screenName) {
        // The activity's simple class name is added so that the same screenName logged from two
        // activities can be told apart.
        AppLog.log(TAG, "screen " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    public static void activityStart(Activity activity) {
        AppLog.log(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void activityStop(Activity activity) {
        AppLog.log(TAG, "stop " + activity.getClass().getSimpleName());
    }
}
