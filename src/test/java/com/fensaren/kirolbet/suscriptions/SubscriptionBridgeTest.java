/*
 * Calls the JavaScript interface that MainActivity's WebView registers as "ANDAPPINTERFACE" and
 * checks its three effects: the device's channels on the backend server, the event request the
 * bridge makes, and the rows kept in the local "suscripciones" table. The shared static WebView is
 * cleared before and after each test, so every test gets the interface of the activity it just
 * created.
 */
package com.fensaren.kirolbet.suscriptions;

import static com.fensaren.kirolbet.notification.NotificationsTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionBridgeTest {

    private Context ctx;
    private WebViewManager.WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        ctx = start();
        WebViewManager.webView = null;
        // Only create() is run, which is enough for the WebView and its JavaScript interface to be
        // registered.
        Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)
                .putExtra("URL_EXTRA", "/Android/esp/Inicio")).create();
        bridge = (WebViewManager.WebAppInterface) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
    }

    @After
    public void tearDown() throws Exception {
        settle();
        // The static WebView is cleared after pending work settles, so the next test does not pick
        // up this one's bridge.
        WebViewManager.webView = null;
    }

    @Test
    public void thePageSubscribesAnEventAndUnsubscribesIt() throws Exception {
        // The bridge returns 1 when subscribing and 0 when unsubscribing, echoing the requested
        // state back to the page.
        assertEquals(1, bridge.eventSubscription("5001", 1));
        assertTrue(await(() -> BackendServer.channelsOf("test-device").contains("5001")));
        assertNotNull(BackendServer.lastRequest("/api/evento/5001"));
        // The event name comes from the /api/evento/5001 response and is stored with the
        // subscription row, together with the competition id.
        assertEquals("Athletic Club - Real Sociedad", value(ctx, "suscripciones", "nombre_evento", "canal='5001'"));
        assertEquals("1", value(ctx, "suscripciones", "idCompeticion", "canal='5001'"));
        assertEquals("1", value(ctx, "suscripciones", "activado", "canal='5001'"));

        assertEquals(0, bridge.eventSubscription("5001", 0));
        assertTrue(await(() -> !BackendServer.channelsOf("test-device").contains("5001")));
        // Unsubscribing keeps the row and sets activado to "0"; the row is not deleted.
        assertEquals("0", value(ctx, "suscripciones", "activado", "canal='5001'"));
    }

    @Test
    public void thePageSubscribesSeveralEventsAtOnce() throws Exception {
        // Several events are passed as one JSON array string, and each id becomes its own channel
        // and its own row.
        bridge.eventsSubscription("[\"6001\",\"6002\"]", 1);
        assertTrue(await(() -> BackendServer.channelsOf("test-device").containsAll(List.of("6001", "6002"))));
        assertEquals("Chelsea - Arsenal", value(ctx, "suscripciones", "nombre_evento", "canal='6002'"));
        assertEquals("1", value(ctx, "suscripciones", "activado", "canal='6001'"));
    }
}
