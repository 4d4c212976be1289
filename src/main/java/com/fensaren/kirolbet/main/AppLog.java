/*
 * Static helpers that pass a tag and message to android.util.Log at info, debug, warning or error
 * priority.
 */
package com.fensaren.kirolbet.main;

import android.util.Log;

/**
 * The app's log: every call goes to android.util.Log under the caller's tag.
 */
public class AppLog {

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
