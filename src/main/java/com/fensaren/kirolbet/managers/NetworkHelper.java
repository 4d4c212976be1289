/*
 * Answers whether the device has a connected active network, asking ConnectivityManager.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    /** The active network, or null when there is none. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // No active network, or one that exists but is not yet connected, counts as not connected.
        return info != null && info.isConnected();
    }
}
