/*
 * Robolectric tests of ListadoNotificaciones' three tabs (events, competitions, teams) and of the
 * promo dialog, against the local BackendServer. Each test first stores competitions, teams and
 * events through NotificationsTestData. tab then builds the screen once, turns its pager to a tab
 * and returns that fragment's list after a layout, so rows exist. setUp resets the server and
 * device id and clears WebViewManager.webView and MainActivity.appContext. tearDown waits for
 * background work to end so it cannot write into the next test's database. Results are read from
 * the adapters' static lists and from stored column values.
 */
package com.fensaren.kirolbet.notification;

import static com.fensaren.kirolbet.notification.NotificationsTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsScreenTest {

    private static final long HOUR = 3600000L;
    private Context ctx;
    /**
     * Built by the first tab call and reused by later ones, so all tabs of a test belong to one
     * activity.
     */
    private ListadoNotificaciones screen;

    @Before
    public void setUp() throws Exception {
        ctx = start();
        WebViewManager.webView = null;
        MainActivity.appContext = null;
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    private ListView tab(int index) throws InterruptedException {
        if (screen == null) screen = Robolectric.buildActivity(ListadoNotificaciones.class).setup().get();
        // false switches the page without scrolling. One looper round then lets the page's
        // fragment attach before it is looked up.
        ListadoNotificaciones.viewPager.setCurrentItem(index, false);
        await(() -> true);
        // Index 0 is events, 1 competitions and 2 teams, matching the pager's order.
        Class<?> type = new Class<?>[]{EventsFragment.class, CompeticionesFragment.class, TeamsFragment.class}[index];
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                layout(screen.getWindow().getDecorView());
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError("no tab " + index);
    }

    private View row(ListView list, int position) {
        layout(screen.getWindow().getDecorView());
        // A ListView holds children only for visible rows, so the adapter position is shifted by
        // the first visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (NotificacionEvento e : NotificacionAdapter.eventos) out.add(e.getTitulo());
        return out;
    }

    @Test
    public void pullToRefreshFetchesTheFollowedEventsGroupedByCompetitionOncePerExpiry() throws Exception {
        // Neither of the two stored events is among the five entries listed after the refresh.
        competition(ctx, 1, "LaLiga", 0);
        team(ctx, 101, "Athletic Club", 1, 1);
        event(ctx, "4999", "Ya jugado", System.currentTimeMillis() - 4 * HOUR, "1", 1);
        event(ctx, "4998", "Desactivado", System.currentTimeMillis() + HOUR, "1", 0);
        tab(0);
        assertTrue(NotificacionAdapter.eventos.isEmpty());

        EventsFragment.pullToRefreshList.setRefreshing();
        // Five entries: the headers "LaLiga" and "Otros" with three events under them, grouped by
        // competition.
        assertTrue(String.valueOf(titles()), await(() -> NotificacionAdapter.eventos.size() == 5));
        assertEquals(List.of("LaLiga", "Alavés - Athletic Club", "Athletic Club - Real Sociedad", "Otros",
                "Copa: Athletic Club - Osasuna"), titles());
        // Events were fetched for team 101, the only followed team.
        assertEquals("101", BackendServer.lastRequest("/api/eventos/equipos").param("id"));
        // Channels 5001, 5003 and 8001 end up subscribed for the device, and 8001 is stored as
        // active.
        assertTrue(BackendServer.channelsOf("test-device").containsAll(List.of("5001", "5003", "8001")));
        assertEquals("1", value(ctx, "suscripciones", "activado", "canal='8001'"));
        assertFalse(EventsFragment.pullToRefreshList.isRefreshing());

        EventsFragment.pullToRefreshList.setRefreshing();
        assertTrue(await(() -> !EventsFragment.pullToRefreshList.isRefreshing()));
        // A second refresh ends without another request to /api/eventos/, since the first download
        // has not expired.
        assertEquals(1, BackendServer.requests("/api/eventos/").size());
    }

    @Test
    public void tappingAnEventOpensItsLivePageOnceStartedAndItsSportPageBefore() throws Exception {
        // 5003 started an hour ago and opens its Live page; 5001 starts in 48 hours and opens its
        // Deportes page.
        event(ctx, "5003", "Alavés - Athletic Club", System.currentTimeMillis() - HOUR, "1", 1);
        event(ctx, "5001", "Athletic Club - Real Sociedad", System.currentTimeMillis() + 48 * HOUR, "1", 1);
        ListView list = tab(0);

        row(list, 1).performClick();
        Intent live = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("/Android/esp/Live/Evento/5003", live.getStringExtra("URL_EXTRA"));
        // Opening a page also finishes the notifications screen.
        assertTrue(screen.isFinishing());

        row(list, 2).performClick();
        assertEquals("/Android/esp/Deportes/Evento/5001",
                shadowOf(screen).getNextStartedActivity().getStringExtra("URL_EXTRA"));
    }

    @Test
    public void untickingAnEventUnsubscribesIt() throws Exception {
        competition(ctx, 1, "LaLiga", 0);
        event(ctx, "5001", "Athletic Club - Real Sociedad", System.currentTimeMillis() + 48 * HOUR, "1", 1);
        ListView list = tab(0);

        // Unticking sends one unsubscribe with channel 5001 and stores it as inactive. The list is
        // then empty, so the empty layout shows.
        row(list, 1).findViewById(R.id.notification_check).performClick();
        assertTrue(await(() -> BackendServer.lastRequest("/push/unsubscribe") != null));
        assertEquals("[\"5001\"]", BackendServer.lastRequest("/push/unsubscribe").json.getAsJsonObject().get("Channels").toString());
        assertEquals("0", value(ctx, "suscripciones", "activado", "canal='5001'"));
        assertTrue(NotificacionAdapter.eventos.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutVacioNotificaciones).getVisibility());
    }

    @Test
    public void untickingACompetitionUnfollowsItAndItsTeams() throws Exception {
        competition(ctx, 1, "LaLiga", 1);
        competition(ctx, 2, "Premier League", 1);
        team(ctx, 101, "Athletic Club", 1, 1);
        team(ctx, 102, "Real Sociedad", 1, 1);
        ListView list = tab(1);
        assertEquals(2, list.getCount());

        // Unticking LaLiga stops following it and its team 102, leaves Premier League followed,
        // and drops LaLiga from the adapter's names.
        row(list, 0).findViewById(R.id.checkEquipo).performClick();
        assertEquals("0", value(ctx, "competiciones", "siguiendoCompeticion", "valueCompeticion=1"));
        assertEquals("0", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=102"));
        assertEquals("1", value(ctx, "competiciones", "siguiendoCompeticion", "valueCompeticion=2"));
        assertEquals(List.of("Premier League"), CompeticionAdapter.nombres);
        assertTrue(await(() -> BackendServer.lastRequest("/push/unsubscribe") != null));
        // The competition's events are fetched so their channels can be unsubscribed, 5001 among
        // them.
        assertNotNull(BackendServer.lastRequest("/api/eventos/competiciones/1"));
        assertTrue(BackendServer.lastRequest("/push/unsubscribe").body.contains("5001"));
    }

    @Test
    public void untickingOrLongPressingATeamUnfollowsThatTeam() throws Exception {
        competition(ctx, 1, "LaLiga", 0);
        competition(ctx, 77, "Copa", 0);
        team(ctx, 101, "Athletic Club", 1, 1);
        team(ctx, 101, "Athletic Club", 77, 1);
        team(ctx, 103, "Osasuna", 77, 1);
        team(ctx, 102, "Real Sociedad", 77, 1);
        ListView list = tab(2);
        // Athletic Club follows two competitions but makes one row, so three teams give three
        // rows.
        assertEquals(3, list.getCount());

        for (int i = 0; i < 2; i++) {
            // Each round long-presses the top row and picks the dialog's first item. As the
            // asserts show, the first round unfollows Athletic Club and the second Osasuna.
            row(list, 0).performLongClick();
            await(() -> true);
            shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        }
        assertEquals("0", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=101"));
        assertEquals("0", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=103"));
        assertEquals("1", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=102"));

        row(list, 0).findViewById(R.id.checkEquipo).performClick();
        assertEquals("0", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=102"));
        // Unticking the last team empties the list and leads to a third team-events request, for
        // team 102.
        assertEquals(0, list.getCount());
        assertTrue(await(() -> BackendServer.requests("/api/eventos/equipos").size() == 3));
        assertEquals("102", BackendServer.lastRequest("/api/eventos/equipos").param("id"));
    }

    @Test
    public void theEmptyTabsAndTheAddItemOpenTheSubscriptionEditor() throws Exception {
        int[] buttons = {R.id.botonNotificaciones, R.id.botonCompeticiones, R.id.botonEquipos};
        for (int i = 0; i < 3; i++) {
            tab(i);
            // Each empty tab's button, like the add item of the menu, starts the subscription
            // editor.
            screen.findViewById(buttons[i]).performClick();
            assertEquals(ListadoSuscripciones.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(screen).clickMenuItem(R.id.anadirEquipos);
        assertEquals(ListadoSuscripciones.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePromoShowsTheBannerOfTheSavedLanguageAndOpensTheScreen() {
        // The language saved as "/eus/" selects the promo_not_eus banner.
        ctx.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE).edit().putString("idioma", "/eus/").commit();
        ActivityController<DialogTutorialNotificaciones> shown = Robolectric.buildActivity(DialogTutorialNotificaciones.class).setup();
        DialogTutorialNotificaciones promo = shown.get();
        View banner = promo.findViewById(R.id.imageViewPromo);
        assertEquals(R.drawable.promo_not_eus,
                shadowOf(((BitmapDrawable) banner.getBackground()).getBitmap()).getCreatedFromResId());

        shown.pause().stop().restart().start().resume(); // home, then back to the promo
        // The banner's bitmap must still be usable after the dialog is stopped and restarted.
        assertFalse(((BitmapDrawable) banner.getBackground()).getBitmap().isRecycled());

        banner.performClick();
        Intent next = shadowOf(promo).getNextStartedActivity();
        assertEquals(ListadoNotificaciones.class.getName(), next.getComponent().getClassName());
        assertTrue(promo.isFinishing());
    }
}
