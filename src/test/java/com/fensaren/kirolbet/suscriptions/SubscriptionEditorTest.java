/*
 * Exercises ListadoSuscripciones, which lists competitions from the backend and, after one is
 * tapped, that competition's teams, before saving ticked teams and marked competitions as backend
 * subscriptions. The state under test lives in statics: SuscripcionesAdapter's
 * estaEnCompeticiones, cargando and competiciones, FragmentListadoSuscripciones.listAdapter, and
 * ListadoSuscripciones' menu, saveItem and breadCrumb. Tests poll these with await because loading
 * and saving run in the background. Rows are reached through row(), and the menu's "guardar" and
 * "marcarTodos" items are triggered through the static menu.
 */
package com.fensaren.kirolbet.suscriptions;

import static com.fensaren.kirolbet.notification.NotificationsTestData.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionEditorTest {

    private Context ctx;
    private ActivityController<ListadoSuscripciones> shown;
    private ListadoSuscripciones editor;

    @Before
    public void setUp() throws Exception {
        ctx = start();
    }

    @After
    public void tearDown() throws Exception {
        settle();
    }

    /**
     * Laying out the window first is what gives the ListView its child views. Only visible rows
     * have children, so position 3 with first visible position 0 is child 3.
     */
    private View row(int position) {
        ListView list = editor.listFragment.getListView();
        layout(editor.getWindow().getDecorView());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the editor and waits for the competitions the stand-in lists. */
    private void openEditor() throws InterruptedException {
        shown = Robolectric.buildActivity(ListadoSuscripciones.class).setup();
        editor = shown.get();
        // The editor has finished loading only when the adapter holds the four competitions from
        // the backend data.
        assertTrue(await(() -> FragmentListadoSuscripciones.listAdapter.getCount() == 4));
    }

    /** Taps a competition and waits for its teams from the stand-in. */
    private void openCompetition(int position, int teams) throws InterruptedException {
        row(position).performClick();
        // A competition is open once the adapter has left the competitions level, that
        // competition's teams are loaded and the list shows the expected number of teams.
        assertTrue(await(() -> !SuscripcionesAdapter.estaEnCompeticiones
                && SuscripcionesAdapter.competiciones.get(position).getItems() != null
                && FragmentListadoSuscripciones.listAdapter.getCount() == teams));
    }

    @Test
    public void competitionsAndTeamsComeFromTheStandInAndTickedTeamsAreSaved() throws Exception {
        // Team 199 is stored locally before the editor opens. It is gone after the teams are
        // downloaded, so the download replaces the stored teams rather than adding to them.
        team(ctx, 199, "Ya no juega", 1, 0);
        openEditor();
        assertEquals("Premier League", value(ctx, "competiciones", "nombreCompeticion", "valueCompeticion=2"));

        row(0).findViewById(R.id.imagenEstadisticas).performClick();
        Intent stats = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stats.getAction());
        // The statistics icon opens the competition's statistics page in a browser; the
        // competition at row 0 has id 1.
        assertEquals("http://localhost:8089/Android/esp/Estadisticas/Competicion/1", stats.getDataString());

        openCompetition(0, 4);
        assertEquals("Real Sociedad", value(ctx, "suscripcionesEquipo", "nombreEquipo", "valueEquipo=102"));
        assertNull(value(ctx, "suscripcionesEquipo", "nombreEquipo", "valueEquipo=199"));
        assertTrue(ListadoSuscripciones.saveItem.isEnabled());

        // Ticking team 101 and saving subscribes the device to that team's three events and marks
        // the team as followed. Afterwards the editor returns to the competitions list.
        row(0).findViewById(R.id.checkEquipo).performClick();
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);
        assertTrue(await(() -> BackendServer.channelsOf("test-device").size() == 3));
        assertTrue(BackendServer.channelsOf("test-device").containsAll(List.of("8001", "5001", "5003")));
        assertEquals("101", BackendServer.lastRequest("/api/eventos/equipos").param("id"));
        assertEquals("1", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=101"));
        // The event rows are written after the save, so this waits for activado to become "1"
        // instead of reading it once.
        assertTrue(await(() -> "1".equals(value(ctx, "suscripciones", "activado", "canal='5001'"))));
        assertTrue(SuscripcionesAdapter.estaEnCompeticiones);
    }

    @Test
    public void aMarkedCompetitionAndATeamOfAnotherAreSavedTogether() throws Exception {
        openEditor();
        openCompetition(1, 3);
        row(0).findViewById(R.id.checkEquipo).performClick();
        // Going back keeps the tick on team 201, so a single save can send that team together with
        // the competition marked next.
        editor.onBackPressed();
        assertTrue(SuscripcionesAdapter.estaEnCompeticiones);
        assertEquals(4, FragmentListadoSuscripciones.listAdapter.getCount());

        openCompetition(0, 4);
        // At the teams level, "marcarTodos" marks the whole competition, and the save asks for
        // competition 1's events together with team 201's.
        ListadoSuscripciones.menu.performIdentifierAction(R.id.marcarTodos, 0);
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);
        assertTrue(await(() -> BackendServer.channelsOf("test-device").containsAll(List.of("5001", "5002", "6001", "6002"))));
        assertNotNull(BackendServer.lastRequest("/api/eventos/competiciones/1"));
        assertEquals("201", BackendServer.lastRequest("/api/eventos/equipos").param("id"));
        assertEquals("1", value(ctx, "suscripcionesEquipo", "siguiendo", "valueEquipo=201"));
    }

    @Test
    public void tickingEveryTeamMarksTheAllToggleSoItUnmarksThem() throws Exception {
        openEditor();
        openCompetition(1, 3);
        for (int i = 0; i < 3; i++) row(i).findViewById(R.id.checkEquipo).performClick();
        // With every team already ticked, the toggle works as "unmark all", so all three boxes end
        // up cleared.
        ListadoSuscripciones.menu.performIdentifierAction(R.id.marcarTodos, 0);
        for (int i = 0; i < 3; i++) assertFalse(((CheckBox) row(i).findViewById(R.id.checkEquipo)).isChecked());
    }

    @Test
    public void aCompetitionWithoutTeamsOrNetworkSaysSoAndStaysOnTheCompetitions() throws Exception {
        openEditor();
        // Competition 3 has no teams. The editor shows a toast, stays on the competitions list
        // with loading off, and keeps saving disabled.
        row(3).performClick();
        assertTrue(await(() -> ctx.getString(R.string.no_hay_equipos_en_competicion).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(SuscripcionesAdapter.estaEnCompeticiones);
        assertFalse(SuscripcionesAdapter.cargando);
        layout(editor.getWindow().getDecorView());
        assertEquals(4, editor.listFragment.getListView().getCount());
        assertFalse(ListadoSuscripciones.saveItem.isEnabled());

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The connected network info is kept so it can be restored before competition 2 is opened
        // for real.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // While disconnected, the tap shows the no-connection toast at once, with no need to wait,
        // and leaves loading off.
        row(2).performClick();
        assertEquals(ctx.getString(R.string.sin_conexion_descarga_equipos), ShadowToast.getTextOfLatestToast());
        assertFalse(SuscripcionesAdapter.cargando);
        network.setActiveNetworkInfo(connected);

        openCompetition(2, 2);
        // The breadcrumb ends with " > " and the name of the opened competition.
        assertTrue(ListadoSuscripciones.breadCrumb.getText().toString().endsWith(" > acb"));
        assertTrue(ListadoSuscripciones.saveItem.isEnabled());
    }

    @Test
    public void turningThePhoneInsideACompetitionKeepsTheNextOneSavable() throws Exception {
        openEditor();
        openCompetition(1, 3);
        // After recreation the list is back at the four competitions, and opening another
        // competition must still enable saving.
        editor = shown.recreate().get();
        assertTrue(await(() -> FragmentListadoSuscripciones.listAdapter.getCount() == 4));
        openCompetition(2, 2);
        assertTrue(ListadoSuscripciones.saveItem.isEnabled());
    }

    @Test
    public void aTeamListThatFailsToSaveKeepsNoTeamsAndIsDownloadedAgain() throws Exception {
        // An extra team with a value but no name is added to competition 2's team list in the
        // backend data, which makes saving that list fail.
        JsonArray teams = BackendServer.data().getAsJsonObject("equipos").getAsJsonArray("2");
        JsonObject unnamed = new JsonObject();
        unnamed.addProperty("value", 299);
        teams.add(unnamed);
        openEditor();
        row(1).performClick();
        assertTrue(await(() -> SuscripcionesAdapter.estaEnCompeticiones));
        // After the failed save, none of the list is kept, not even team 201 which was valid, and
        // the editor stays on the competitions list.
        assertNull(value(ctx, "suscripcionesEquipo", "nombreEquipo", "valueEquipo=201"));

        teams.remove(3);
        // Index 3 is the team added above, after the three original teams. Once it is removed, the
        // same competition downloads again and opens with three teams.
        openCompetition(1, 3);
    }

    @Test
    public void aSecondSaveSendsOnlyItsOwnChanges() throws Exception {
        openEditor();
        openCompetition(1, 3);
        // The first save subscribes team 201, whose events are 6001 and 6002.
        row(0).findViewById(R.id.checkEquipo).performClick();
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);
        assertTrue(await(() -> BackendServer.channelsOf("test-device").containsAll(List.of("6001", "6002"))));
        settle();

        openCompetition(1, 3);
        // Team 201 shows ticked again after the first save, so this tap unticks it. The second
        // save then empties the device's channels.
        row(0).findViewById(R.id.checkEquipo).performClick();
        ListadoSuscripciones.menu.performIdentifierAction(R.id.guardar, 0);
        assertTrue(await(() -> BackendServer.channelsOf("test-device").isEmpty()));
        settle();
        // Two team requests in total show that each save sent only its own change and that the
        // second did not repeat the first.
        assertEquals(2, BackendServer.requests("/api/eventos/equipos").size());
    }
}
