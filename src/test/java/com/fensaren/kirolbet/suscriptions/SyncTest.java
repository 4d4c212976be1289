/*
 * Drives the app's background sync under Robolectric against BackendServer, which setUp starts and
 * resets so each test begins from the same server data. setUp also sets the device id that the
 * tests look channels up by, and builds a Database so its static context is this run's
 * application. Each test starts a receiver or service directly and then polls with await, because
 * the sync work finishes off the test thread and posts back to the main looper. The insert and
 * rows helpers open and close the shared Database around each single operation, so no connection
 * stays open between a step and its check.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.betslips.ServicioLimpiezaBoletos24h;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.notification.ReceptorArranque;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Background sync: boot start, the 6-hour and 24-hour alarms, and pending changes sent on reconnect. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Set again in setUp, since each test gets its own Robolectric application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests read subscriptions from BackendServer under "test-device", so the id the app
        // reads must be this same value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        new Database(app); // the app keeps its database context statically: point it at this test's app
        BackendServer.start();
        // Reset after start so server data changed by an earlier test, such as the version set
        // further down, does not carry into this one.
        BackendServer.reset();
    }

    @Test
    public void bootStartsTheSyncServiceWhichSetsTheSixAndTwentyFourHourAlarms() {
        // The boot receiver is called directly; it must start the subscription service and then
        // the 24-hour betslip cleanup service, the order the two getNextStartedService reads
        // expect.
        new ReceptorArranque().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ServicioSuscripciones.class.getName(), sync.getComponent().getClassName());
        assertEquals(ServicioLimpiezaBoletos24h.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The alarms are looked for after the service has run with the very intent the receiver
        // built.
        Robolectric.buildService(ServicioSuscripciones.class, sync).create().startCommand(0, 1);

        // Keyed by the class each alarm's PendingIntent targets, so the check ignores the order
        // alarms were set in; a repeated target keeps the last interval seen.
        Map<String, Long> intervals = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            intervals.put(shadowOf(a.operation).getSavedIntent().getComponent().getClassName(), a.getIntervalMs());
        }
        // Six hours is 6 × 3,600,000 = 21,600,000 ms and 24 hours is 86,400,000 ms; a missing
        // alarm makes get return null and fails the comparison.
        assertEquals(Long.valueOf(6 * 3600_000L), intervals.get(ServicioAlarma6h.class.getName()));
        assertEquals(Long.valueOf(24 * 3600_000L), intervals.get(ServicioAlarma24h.class.getName()));
    }

    @Test
    public void sixHourAlarmDropsExpiredRowsResyncsFollowedCompetitionsAndChecksTheVersion() throws Exception {
        // A followed competition (siguiendoCompeticion 1) with id 1, which the old subscription
        // below points to through idCompeticion.
        insert("competiciones", "valueCompeticion", 1, "nombreCompeticion", "LaLiga", "estadisticasCompeticion", "", "siguiendoCompeticion", 1);
        // The event started two days before now, so the 6-hour job treats the row as expired and
        // deletes it.
        insert("suscripciones", "canal", "4001", "activado", "1", "fecha_inicio_evento", System.currentTimeMillis() - 2 * 86400_000L,
                "nombre_evento", "Old match", "idCompeticion", "1");
        BackendServer.data().getAsJsonObject("version").addProperty("versionServidor", "2.0.0.0");

        Robolectric.buildService(ServicioAlarma6h.class).create().startCommand(0, 1);

        // 5002 appearing marks the resync as done; the checks after it read state that is then
        // complete, so they do not poll.
        assertTrue(await(() -> BackendServer.channelsOf("test-device").contains("5002")));
        assertEquals(0, rows("suscripciones", "canal = '4001'"));
        assertTrue(BackendServer.channelsOf("test-device").contains("5001"));
        assertFalse(BackendServer.channelsOf("test-device").contains("5004")); // started 30 hours ago
        assertEquals(1, rows("suscripciones", "canal = '5001' AND activado = '1'"));
        // The version check can finish after the resync, so it is polled on its own.
        assertTrue(await(() -> PrefsHelper.getPrefs(app).getBoolean("modoActuObligatoria", false)));
    }

    @Test
    public void twentyFourHourAlarmReloadsTheCompetitions() throws Exception {
        Robolectric.buildService(ServicioAlarma24h.class).create().startCommand(0, 1);

        // The expiry key is scoped by community id and saved language, so the test builds it the
        // same way as the app.
        String expiry = "caducidadCompeticiones_" + PrefsHelper.getCommunityId(app) + "_" + LocaleManager.getSavedLanguage(app);
        assertTrue(await(() -> PrefsHelper.getPrefs(app).contains(expiry)));
        // The where clause "1" matches every row, so each competition in the server data must
        // become exactly one row.
        assertEquals(BackendServer.data().getAsJsonArray("competiciones").size(), rows("competiciones", "1"));
        assertEquals(1, rows("competiciones", "valueCompeticion = 1"));
    }

    @Test
    public void reconnectSendsPendingChangesReloadsThePageAndChecksAMandatoryUpdate() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewManager.webView = null; // a fresh process: attach makes the page's WebView (static in the app)
        WebViewManager.INSTANCE.attach(host);
        // Marks the page as needing a reload, which the reconnect must carry out.
        WebViewManager.pendingReload = true;
        insert("competiciones", "valueCompeticion", 2, "nombreCompeticion", "Premier", "estadisticasCompeticion", "", "siguiendoCompeticion", 1);
        // Together with the followed Premier row, this gives the reconnect a pending change to
        // send; 6001 reaching the server shows it went out.
        PendingChanges.markPendingChanges(app);
        PrefsHelper.setMandatoryUpdate(app, true);

        // The receiver is fired with the app's own action string; the page reload is checked at
        // once after it, while the upload is polled.
        ConnectivityReceivers.mainConnectivityReceiver(host).onReceive(app, new Intent("kirolbet.CONNECTIVITY_CHANGE"));

        assertEquals(PrefsHelper.getHost(app) + app.getString(R.string.linkIndex), shadowOf(WebViewManager.webView).getLastLoadedUrl());
        assertTrue(await(() -> BackendServer.channelsOf("test-device").contains("6001")));
        // An empty string rather than null shows the pending list was cleared after sending, not
        // simply never written.
        assertEquals("", PrefsHelper.getPrefs(app).getString("cambiosPendientes", null));
        // The mandatory-update flag set above makes the reconnect ask /api/version; waits up to
        // 10,000 ms for one such request.
        assertFalse(BackendServer.awaitRequests("/api/version", 1, 10000).isEmpty());
    }

    /**
     * pairs alternate column name and value, and every value is stored as its String.valueOf, so 1
     * is saved as "1"; an odd count throws on the last name.
     */
    private void insert(String table, Object... pairs) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        Database db = new Database(app);
        // open and close are static, matching the static connection; each insert gets its own open
        // and close.
        Database.open();
        db.insert(cv, table);
        Database.close();
    }

    /** Read through the app's own Database, which keeps its connection (and context) statically. */
    private int rows(String table, String where) {
        Database db = new Database(app);
        Database.open();
        Cursor c = db.queryRows(new String[]{"*"}, where, null, null, null, null, table);
        // Counted before the cursor and database are closed, as neither can be read afterwards.
        int count = c.getCount();
        c.close();
        Database.close();
        return count;
    }

    /**
     * Polls at most 200 times, idling the main looper and sleeping 50 ms each round, about 10
     * seconds in all; it returns the condition's final value instead of throwing, so the caller's
     * assertTrue reports the failure.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
