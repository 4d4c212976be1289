/*
 * Process-wide startup. On API 21 and above it first registers a network callback that
 * rebroadcasts each network gain or loss as a custom intent. It then sends two heartbeat
 * broadcasts, requests subscription to the promotional channels, starts Fabric with the Java and
 * NDK crash reporters, and builds the NotificationHelper. MultiDex is installed in
 * attachBaseContext, which runs before onCreate.
 */
package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.managers.NotificationHelper;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SubscriptionManager;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@SuppressLint("NewApi")
public class Application extends android.app.Application {

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        super.onCreate();
        registerNetworkListener();
        sendHeartbeats();
        subscribeToChannels();
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics(), new com.crashlytics.android.ndk.CrashlyticsNdk());
        new NotificationHelper(this);
    }

    private void subscribeToChannels() {
        SubscriptionManager subscriptionManager = new SubscriptionManager(this);
        ArrayList<String> channels = new ArrayList();
        channels.clear();
        String communityId = PrefsHelper.getCommunityId(this);
        // The community channel is added only when a community id is stored, and always before the
        // generic channel. For example, id "5" gives ["comerciales-5", "comerciales"].
        if (!communityId.equals("")) {
            channels.add("comerciales" + "-" + communityId);
        }
        channels.add("comerciales");
        // The request URL is the host resource followed by the subscribe-path resource.
        subscriptionManager.sendChannelsRequest(channels, getString(R.string.host_temporal_GCM)
                + getString(R.string.link_suscribir_a_canal_GCM), false, false);
    }

    private void sendHeartbeats() {
        sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    @SuppressLint("NewApi")
    private void registerNetworkListener() {
        // ConnectivityManager.NetworkCallback needs API 21, so older devices get no connectivity
        // broadcasts from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();

        connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The callback fires once per network. When one of two connected networks drops,
                // onLost still broadcasts noConnectivity=true.
                sendBroadcast(createConnectivityIntent(false));
            }

            @Override
            public void onLost(Network network) {
                sendBroadcast(createConnectivityIntent(true));
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing here lets classes from the secondary dex files resolve before onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    /**
     * Receivers must listen for "kirolbet.CONNECTIVITY_CHANGE" and read the boolean extra
     * "noConnectivity", which is true only when the intent comes from onLost.
     */
    private Intent createConnectivityIntent(boolean noConnection) {
        Intent intent = new Intent();
        intent.setAction("kirolbet.CONNECTIVITY_CHANGE");
        intent.putExtra("noConnectivity", noConnection);
        return intent;
    }
}
