/*
 * Checks event alarms end to end: the page's JavaScript interface subscribes an event, which sets
 * up to two AlarmManager alarms and registers the event with the backend. When the alarms fire
 * through ServicioLanzarAlarma, notifications are posted under the event's id. setUp builds a
 * fresh WebView on a plain host activity and takes the interface registered as "ANDAPPINTERFACE",
 * so each test calls it exactly as the page would. Alarms are read from the shadow AlarmManager
 * and fired by starting the target service directly.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Event alarms: subscribing from the page sets them, they fire the local notification, unsubscribing cancels them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private WebViewManager.WebAppInterface page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The backend's subscriptions are looked up by this device id, which is why the tests pass
        // "test-device" to channelsOf.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        new Database(app); // the app keeps its database context statically: point it at this test's app
        BackendServer.start();
        BackendServer.reset();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the static WebView first makes attach create a new one, so its interface has no
        // subscriptions carried over from earlier tests.
        WebViewManager.webView = null; // a fresh process: attach makes the page's WebView (static in the app)
        WebViewManager.INSTANCE.attach(host);
        page = (WebViewManager.WebAppInterface) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
    }

    /** Event 5001 starts 48 hours after the stand-in loaded its data. */
    @Test
    public void subscribingSetsTwoAlarmsThatPostTheWarningAndKickOffNotifications() throws Exception {
        // A second argument of 1 subscribes the event; the unsubscribe test passes 0.
        page.eventSubscription("5001", 1);
        List<ShadowAlarmManager.ScheduledAlarm> set = awaitAlarms(2);

        assertEquals(2, set.size());
        // Sorting puts the kick-off alarm last. The backend data puts the start 48 hours away, and
        // the test allows 47 hours for time already spent.
        long start = set.get(1).getTriggerAtMs();
        assertTrue(start > System.currentTimeMillis() + 47 * 3600_000L);
        // The warning is set 30 minutes, 1,800,000 ms, before the start. For a start at T+48h it
        // fires at T+47h30m.
        assertEquals(start - 30 * 60_000L, set.get(0).getTriggerAtMs());
        assertTrue(BackendServer.channelsOf("test-device").contains("5001"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        fire(set.get(0));
        // Both alarms post under id 5001, the event id, so the kick-off notification replaces the
        // warning. That is why the same id is read again after the second alarm fires.
        Notification warning = shadowOf(nm).getNotification(5001);
        assertEquals(app.getString(R.string.aviso_notificacion), warning.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Athletic Club - Real Sociedad", warning.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(warning.contentIntent).getSavedIntent();
        assertEquals(Welcome.class.getName(), open.getComponent().getClassName());
        // Tapping the warning opens Welcome and gives it the event's live page, linkLive plus
        // "/Evento/5001".
        assertEquals(app.getString(R.string.linkLive) + "/Evento/5001", open.getStringExtra("urlParse"));

        fire(set.get(1));
        Notification kickOff = shadowOf(nm).getNotification(5001);
        assertEquals(app.getString(R.string.aviso_comienzo_partido), kickOff.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void unsubscribingFromThePageCancelsTheAlarms() throws Exception {
        page.eventSubscription("5001", 1);
        assertEquals(2, awaitAlarms(2).size());

        page.eventSubscription("5001", 0);
        // Cancelling happens in the background, so the test polls for up to 200 rounds (about ten
        // seconds) until no alarm is left.
        for (int i = 0; i < 200 && !alarms.getScheduledAlarms().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The backend is checked only after an unsubscribe request has arrived, otherwise the
        // channel could still be listed.
        BackendServer.awaitRequests("/push/unsubscribe", 1, 10000);
        assertFalse(BackendServer.channelsOf("test-device").contains("5001"));
    }

    @Test
    public void eventStartingWithinThirtyMinutesGetsOnlyTheKickOffAlarm() throws Exception {
        for (com.google.gson.JsonElement e : BackendServer.data().getAsJsonArray("eventos")) {
            // The start is changed in the backend data itself before subscribing. 0.25 hours is 15
            // minutes, less than the warning's 30-minute lead, so only the kick-off alarm can be
            // set.
            if (e.getAsJsonObject().get("IdEvento").getAsString().equals("6001")) e.getAsJsonObject().addProperty("horasInicio", 0.25);
        }
        page.eventSubscription("6001", 1);
        List<ShadowAlarmManager.ScheduledAlarm> set = awaitAlarms(1);

        assertEquals(1, set.size());
        // The default of true means that an alarm missing the aviso30 extra also fails; the extra
        // must be present and false.
        assertFalse(shadowOf(set.get(0).operation).getSavedIntent().getBooleanExtra("aviso30", true));
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ServicioLanzarAlarma.class.getName(), intent.getComponent().getClassName());
        // Starting the service with the saved intent does what the alarm would do when it fires,
        // with no need to move the clock forward.
        Robolectric.buildService(ServicioLanzarAlarma.class, intent).create().startCommand(0, 1);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> awaitAlarms(int count) throws InterruptedException {
        // Polls for up to 200 rounds of about 50 ms for the expected number of alarms, then also
        // waits for the subscribe request so backend checks see the subscription.
        for (int i = 0; i < 200 && alarms.getScheduledAlarms().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        BackendServer.awaitRequests("/push/subscribe", 1, 10000);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        // A null comparator sorts the alarms in their natural order, which lists the earlier alarm
        // first, so index 0 is the warning and index 1 the kick-off.
        set.sort(null);
        return set;
    }
}
