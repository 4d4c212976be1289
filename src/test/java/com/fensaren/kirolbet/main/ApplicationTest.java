/*
 * Simulates a fresh process start by making a new Application, attaching the test's base context
 * and calling onCreate. It then watches the side effects: push channels subscribed for the device
 * at BackendServer, a CrashlyticsNdk log entry, and one new network callback. That callback turns
 * a lost network into a kirolbet.CONNECTIVITY_CHANGE broadcast. The device id is fixed through
 * Settings.Secure so BackendServer can be asked about it.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.managers.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The process start: a new Application attached and created as the phone does it. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    private Application app;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        BackendServer.start();
        // Clears what earlier tests left in BackendServer, such as subscribed channels.
        BackendServer.reset();
        app = (Application) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private Application startProcess() {
        Application started = new Application();
        // The base context is attached before onCreate, as the system does, so onCreate has a
        // context to work with.
        started.attachBaseContext(app.getBaseContext());
        started.onCreate();
        return started;
    }

    private static Set<String> awaitChannels(int count) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper on
        // each pass. It returns the channels even when fewer than count arrived, so the caller's
        // equality check reports the shortfall.
        for (int i = 0; i < 200 && BackendServer.channelsOf("test-device").size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return BackendServer.channelsOf("test-device");
    }

    @Test
    public void startListensToTheNetworkStartsFabricAndSubscribesTheCommercialChannels() throws Exception {
        PrefsHelper.getPrefs(app).edit().putString("idComunidad", "7").commit();
        // Callbacks registered before the start are recorded so that the set difference afterwards
        // is exactly what this start added.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        ShadowLog.clear();

        startProcess();

        assertEquals(new HashSet<>(Arrays.asList("comerciales", "comerciales-7")), awaitChannels(2));
        assertFalse(ShadowLog.getLogsForTag("CrashlyticsNdk").isEmpty());
        Set<ConnectivityManager.NetworkCallback> added = new HashSet<>(shadowOf(connectivity).getNetworkCallbacks());
        added.removeAll(before);
        assertEquals(1, added.size());
        // The last broadcast after onLost(null) must be the app's, with noConnectivity true.
        added.iterator().next().onLost(null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("kirolbet.CONNECTIVITY_CHANGE", last.getAction());
        assertTrue(last.getBooleanExtra("noConnectivity", false));
    }

    @Test
    public void withoutAStoredCommunityOnlyTheSharedChannelIsSubscribed() throws Exception {
        startProcess();

        // With no idComunidad stored, no comerciales- channel for a community is expected.
        assertEquals(new HashSet<>(Arrays.asList("comerciales")), awaitChannels(1));
    }
}
