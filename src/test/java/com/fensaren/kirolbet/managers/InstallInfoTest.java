/*
 * Drives the install and update reports through a Welcome activity shown with LandingSlider, then
 * reads what reached BackendServer. setUp marks the tutorial and community choice done for
 * community "1" and fixes ANDROID_ID, so Welcome goes straight to its start. With no stored
 * "ultimaVersionCodigoGuardada_1" an install report is sent; with an older stored version an
 * update report is sent. The pending flags and stored version are read back only after the main
 * looper has run the answers. The offline cases cut the network, check that nothing is sent, then
 * restore it and fire the registered network callbacks.
 */
package com.fensaren.kirolbet.managers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.welcome.LandingSlider;
import com.fensaren.kirolbet.welcome.Welcome;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Install and update info, sent by the landing's start (VersionTracker, DeviceInfoSender) to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InstallInfoTest {

    private Application ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // reset follows start so each test counts only its own requests.
        BackendServer.start();
        BackendServer.reset();
        ctx = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID lets the sent IdUnico be compared with "test-device".
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        prefs = PrefsHelper.getPrefs(ctx);
        prefs.edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").commit();
    }

    /**
     * Polls for up to 200 rounds of 50 ms (about 10 s), idling the main looper each round so
     * callbacks posted there by background answers run. It returns silently on timeout, so the
     * asserts after it report the failure.
     */
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void firstRunSendsTheInstallInfo() throws Exception {
        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        Map<String, String> sent = BackendServer.awaitRequests("/api/dispositivo/instalacion", 1, 10000).get(0).params;
        assertEquals("test-device", sent.get("IdUnico"));
        assertEquals("1.0.0.0", sent.get("VersionApp"));
        assertEquals("Android", sent.get("SO"));
        // The flag is cleared when the answer is handled, which happens after the request is seen,
        // so the test waits for it.
        waitUntil(() -> !prefs.getBoolean("infoInstalacionPendiente_1", true));
        assertEquals("1.0.0.0", prefs.getString("ultimaVersionCodigoGuardada_1", ""));
        // Only one kind of report is sent per start: an install report here, never an update
        // report too.
        assertTrue(BackendServer.requests("/api/dispositivo/actualizacion").isEmpty());
    }

    @Test
    public void newVersionSendsTheUpdateInfo() throws Exception {
        prefs.edit().putString("ultimaVersionCodigoGuardada_1", "0.9.0.0").commit();
        long before = System.currentTimeMillis();
        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        Map<String, String> sent = BackendServer.awaitRequests("/api/dispositivo/actualizacion", 1, 10000).get(0).params;
        assertEquals("1.0.0.0", sent.get("VersionApp"));
        // Fecha is a millisecond timestamp, taken no earlier than the launch.
        assertTrue(Long.parseLong(sent.get("Fecha")) >= before);
        waitUntil(() -> prefs.getString("ultimaVersionCodigoGuardada_1", "").equals("1.0.0.0"));
        assertFalse(prefs.getBoolean("infoActualizacionPendiente_1", true));
        assertTrue(BackendServer.requests("/api/dispositivo/instalacion").isEmpty());
    }

    @Test
    public void anAnswerWithoutInsertOkLeavesTheInstallInfoPending() throws Exception {
        // saveBoolean is static, so the instance is created first with these prefs.
        new VersionTracker(ctx, prefs);
        VersionTracker.saveBoolean("infoInstalacionPendiente_1", true);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // An HTTP 200 whose JSON lacks the insert-ok answer must not count as a success, so the
        // pending flag stays true.
        new DeviceInfoSender(ctx, "1.0.0.0", false, false).onEnvioResponse(200, new JSONObject());
        assertTrue(prefs.getBoolean("infoInstalacionPendiente_1", false));
    }

    /**
     * Shared by both offline tests, where path is the report expected once the network is back.
     */
    private void sentOfflineThenOnReconnect(String path) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        long before = System.currentTimeMillis();
        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        long after = System.currentTimeMillis();
        // For 2 s, no request under /api/dispositivo/ may arrive while offline.
        assertTrue(BackendServer.awaitRequests("/api/dispositivo/", 1, 2000).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network info alone notifies nobody, so each registered callback is given
        // onAvailable, as on a real reconnect.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> sent = BackendServer.awaitRequests(path, 1, 10000).get(0).params;
        assertEquals("1.0.0.0", sent.get("VersionApp"));
        long date = Long.parseLong(sent.get("Fecha"));
        // Fecha must fall between before and after the launch. It records when the report was made
        // offline, not when it was sent.
        assertTrue(date >= before && date <= after);
        waitUntil(() -> prefs.getString("ultimaVersionCodigoGuardada_1", "").equals("1.0.0.0"));
        // The test asks for 2 requests but finds 1 after 2 s, which shows the report was sent
        // exactly once.
        assertEquals(1, BackendServer.awaitRequests("/api/dispositivo/", 2, 2000).size());
    }

    @Test
    public void offlineInstallInfoIsPendingAndSentWithItsDateWhenTheNetworkComesBack() throws Exception {
        sentOfflineThenOnReconnect("/api/dispositivo/instalacion");
        assertFalse(prefs.getBoolean("infoInstalacionPendiente_1", true));
    }

    @Test
    public void offlineUpdateInfoIsPendingAndSentOnceWithItsDateWhenTheNetworkComesBack() throws Exception {
        prefs.edit().putString("ultimaVersionCodigoGuardada_1", "0.9.0.0").commit();
        sentOfflineThenOnReconnect("/api/dispositivo/actualizacion");
        assertFalse(prefs.getBoolean("infoActualizacionPendiente_1", true));
    }
}
