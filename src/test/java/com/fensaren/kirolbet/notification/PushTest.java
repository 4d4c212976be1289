/*
 * Robolectric tests of push handling. FcmNotificationListenerService turns message data maps into
 * posted notifications, NotificationButtonReceiver's silence action unsubscribes one event, and
 * token events lead to device registration and a stored token. setUp gives the device its id,
 * points the database at this test's Application and resets the local BackendServer. Every message
 * goes to a freshly created service from listener. Notifications are read from the shadow
 * NotificationManager by their id.
 */
package com.fensaren.kirolbet.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.broadcastReceiver.NotificationButtonReceiver;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.managers.NotificationStore;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages handed to the listener service, their notification's silence action, and push registration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        new Database(app); // the app keeps its database context statically: point it at this test's app
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        BackendServer.start();
        BackendServer.reset();
    }

    private FcmNotificationListenerService listener() {
        return Robolectric.buildService(FcmNotificationListenerService.class).create().get();
    }

    /**
     * An event push ("channelType" "0") with a score marker and two comments. Its eventId "5001-3"
     * leads to notification id 5001.
     */
    private static Map<String, String> eventMessage() {
        Map<String, String> d = new HashMap<>();
        d.put("channelType", "0");
        d.put("title", "Athletic Club - Real Sociedad");
        d.put("url", "/Android/esp/Live/Evento/5001");
        d.put("eventId", "5001-3");
        d.put("notificationType", "40001");
        d.put("currentMarker", "1-0");
        d.put("isUpdate", "false");
        d.put("lastComments", "[\"Empieza el partido\",\"Gol de Williams\"]");
        return d;
    }

    @Test
    public void eventPushPostsNotificationWithTitleTextsAndSilenceAction() {
        listener().onMessageReceived(new RemoteMessage("push", eventMessage(), null));

        // The id is the part of eventId before the dash; the later "5002-1" message is likewise
        // posted as 5002.
        Notification n = shadowOf(nm).getNotification(5001);
        assertNotNull(n);
        assertEquals("com.fensaren.kirolbet.CanalNotificacion", n.getChannelId());
        assertEquals("Athletic Club - Real Sociedad", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gol de Williams", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The comments come newest first: the last one, "Gol de Williams", is both the text and
        // the first line, and the marker "1-0" is the summary.
        CharSequence[] lines = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Gol de Williams", lines[0].toString());
        assertEquals("Empieza el partido", lines[1].toString());
        assertEquals("1-0", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals(R.drawable.notificacion_superior, n.getSmallIcon().getResId());

        // The one action is the silence action. Its intent goes to NotificationButtonReceiver with
        // the event's id 5001.
        assertEquals(1, n.actions.length);
        assertEquals(app.getString(R.string.silenciarNotificacion), n.actions[0].title.toString());
        Intent silence = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(NotificationButtonReceiver.class.getName(), silence.getComponent().getClassName());
        assertEquals("5001", silence.getStringExtra("idEvento"));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("/Android/esp/Live/Evento/5001", open.getStringExtra("urlParse"));
        assertEquals("evento", open.getStringExtra("tipo"));
    }

    @Test
    public void commercialPushHasNoSilenceAction() {
        Map<String, String> d = new HashMap<>();
        d.put("channelType", "1");
        d.put("title", "Promo");
        d.put("url", "/Android/esp/Promociones");
        d.put("textAlert", "Apuesta sin riesgo");
        listener().onMessageReceived(new RemoteMessage("push", d, null));

        // A commercial push ("channelType" "1") is posted with id 0, its textAlert as text, no
        // actions and tipo "comercial".
        Notification n = shadowOf(nm).getNotification(0);
        assertNotNull(n);
        assertEquals("Promo", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Apuesta sin riesgo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(n.actions == null || n.actions.length == 0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("comercial", open.getStringExtra("tipo"));
        assertEquals("/Android/esp/Promociones", open.getStringExtra("urlParse"));
    }

    @Test
    public void silenceActionUnsubscribesItsOwnEventAndCancelsItsNotification() {
        // A stored subscription for 5001 gives the silence action a row to remove. The second
        // message posts 5002, to show that only the action's own notification is cancelled.
        new NotificationStore(app).saveNotification("5001", "Athletic Club - Real Sociedad", System.currentTimeMillis(), 1, "1", false);
        listener().onMessageReceived(new RemoteMessage("push", eventMessage(), null));
        Notification n = shadowOf(nm).getNotification(5001);
        Map<String, String> later = eventMessage();
        later.put("eventId", "5002-1");
        listener().onMessageReceived(new RemoteMessage("push", later, null));

        // The receiver is called directly with the intent saved in the action's pending intent.
        new NotificationButtonReceiver().onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());

        assertNull(shadowOf(nm).getNotification(5001));
        assertNotNull(shadowOf(nm).getNotification(5002));
        assertEquals(0, rowsFor("5001"));
        // Waits up to 10000 ms for the unsubscribe POST, which names the device and the single
        // channel 5001.
        BackendServer.Recorded post = BackendServer.awaitRequests("/push/unsubscribe", 1, 10000).get(0);
        assertEquals("test-device", post.json.getAsJsonObject().get("DeviceId").getAsString());
        assertEquals("5001", post.json.getAsJsonObject().getAsJsonArray("Channels").get(0).getAsString());
    }

    @Test
    public void newTokenRegistersTheDevice() {
        FcmNotificationListenerService listener = listener();
        listener.onNewToken("token-abc");
        // A new token starts GcmRegistrationIntentService, whose work the test then runs at once
        // on that intent.
        Intent started = shadowOf(listener).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildIntentService(GcmRegistrationIntentService.class, started).create().get().onHandleIntent(started);

        // The token is kept in preferences and sent to /push/devices with type Android and
        // language esp.
        assertEquals("token-abc", PrefsHelper.getString("RegistrationToken", app));
        BackendServer.awaitRequests("/push/devices", 1, 10000);
        JsonObject reg = BackendServer.registrationOf("test-device");
        assertNotNull(reg);
        assertEquals("token-abc", reg.get("RegistrationId").getAsString());
        assertEquals("Android", reg.get("DeviceType").getAsString());
        assertEquals("esp", reg.get("Language").getAsString());
    }

    @Test
    public void refreshedTokenIsStored() {
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().get().onTokenRefresh();

        // A refresh stores the current instance-id token and marks it as sent to the server.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), PrefsHelper.getString("RegistrationToken", app));
        assertTrue(PrefsHelper.getPrefs(app).getBoolean("sentTokenToServer", false));
    }

    /** Read through the app's own Database, which keeps its connection (and context) statically. */
    private int rowsFor(String channel) {
        Database db = new Database(app);
        Database.open();
        // The channel is bound as a query argument, and the count of matching suscripciones rows
        // is returned.
        Cursor c = db.queryRows(new String[]{"canal"}, "canal = ?", new String[]{channel}, null, null, null, "suscripciones");
        int count = c.getCount();
        c.close();
        Database.close();
        return count;
    }
}
