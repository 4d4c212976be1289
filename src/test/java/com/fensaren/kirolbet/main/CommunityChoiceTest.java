/*
 * Covers choosing a community on PantallaCorporativa after the tour and on ElegirComunidad from
 * the settings, then confirming or declining the switch on AvisoLoginUnico. Screens are driven by
 * clicking their views, and the activities they start are followed through the shadows'
 * started-intent queues. A switch is confirmed by the stored prefs and by the new comerciales
 * channel appearing for the device at BackendServer. The list of communities is the community.json
 * file in the app's files directory.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the community: the corporate screen after the tour, and the chooser from the settings. */
@RunWith(RobolectricTestRunner.class)
public class CommunityChoiceTest {

    private android.app.Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        prefs = PrefsHelper.getPrefs(app);
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, idling the main looper, then asserts one final call
     * so that a timeout fails the test.
     */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /**
     * Drains the started-activity queue up to the first intent of the given type, discarding the
     * ones before it. fail throws, so the return after it is never reached.
     */
    private static Intent started(Activity from, Class<?> type) {
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        }
        fail("no " + type.getSimpleName() + " started");
        return null;
    }

    /**
     * A switch stores the id, the host as BackendServer's base URL and the chosen flag, and it
     * subscribes comerciales plus the id.
     */
    private void assertSwitchedTo(String id) throws Exception {
        assertEquals(id, prefs.getString("idComunidad", ""));
        assertEquals(BackendServer.baseUrl(), prefs.getString("hostComunidad", ""));
        assertTrue(prefs.getBoolean("haSeleccionadoComunidad", false));
        await(() -> BackendServer.channelsOf("test-device").contains("comerciales-" + id));
    }

    @Test
    public void corporateButtonLoadsAMissingListThenSwitchesAndGoesOn() throws Exception {
        PantallaCorporativa screen = Robolectric.buildActivity(PantallaCorporativa.class,
                new Intent(app, PantallaCorporativa.class).putExtra("desdeTutorial", "true")).setup().get();

        // The first click, with no community.json yet, shows the no-communities toast, keeps the
        // screen open and starts loading the list.
        screen.findViewById(R.id.button5).performClick();
        assertEquals(app.getString(R.string.mensajeSinComunidades), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        await(() -> new File(app.getFilesDir(), "community.json").exists());

        // The second click finds the file, switches to 7, marks the tour done and starts the
        // notification tutorial, passing desdeTutorial on, before finishing.
        screen.findViewById(R.id.button5).performClick();
        assertSwitchedTo("7");
        assertTrue(prefs.getBoolean("tutorialHecho", false));
        assertEquals("true", started(screen, DialogTutorialNotificaciones.class).getStringExtra("desdeTutorial"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chooserListsTheServedCommunitiesAndGoMovesTheChannel() throws Exception {
        prefs.edit().putString("idComunidad", "1").putBoolean("haSeleccionadoComunidad", true).commit();
        ElegirComunidad chooser = Robolectric.buildActivity(ElegirComunidad.class,
                new Intent(app, ElegirComunidad.class).putExtra("desdeAjustes", "true")).setup().get();
        Spinner spinner = chooser.findViewById(R.id.spinnerComunidades);
        // The adapter is set once the list has loaded, so waiting for it also waits for
        // community.json.
        await(() -> spinner.getAdapter() != null);
        assertTrue(new File(app.getFilesDir(), "community.json").exists());
        assertEquals(6, spinner.getAdapter().getCount());
        assertEquals("Kirolbet Euskadi", spinner.getSelectedItem());

        spinner.setSelection(5);
        assertEquals("Kirolbet España", spinner.getSelectedItem());
        // Saving from the settings does not switch yet. It starts AvisoLoginUnico with codEmpresa
        // 7, and idComunidad stays 1 until the notice is confirmed.
        chooser.findViewById(R.id.botonGuardarComunidad).performClick();
        Intent notice = started(chooser, AvisoLoginUnico.class);
        assertEquals("7", notice.getStringExtra("codEmpresa"));
        assertEquals("1", prefs.getString("idComunidad", ""));

        AvisoLoginUnico aviso = Robolectric.buildActivity(AvisoLoginUnico.class, notice).setup().get();
        // The grey bar reads the app name plus the target's portal name, upper-cased.
        assertEquals((app.getString(R.string.nombreApp) + " Kirolbet España").toUpperCase(), ((TextView) aviso.findViewById(R.id.textoBarraGris)).getText().toString());
        aviso.findViewById(R.id.botonIrA).performClick();
        assertSwitchedTo("7");
        // Going to 7 drops comerciales-1, and the first unsubscribe's Channels is exactly that one
        // channel.
        assertFalse(BackendServer.channelsOf("test-device").contains("comerciales-1"));
        assertEquals("[\"comerciales-1\"]",
                BackendServer.awaitRequests("/push/unsubscribe", 1, 10000).get(0).json.getAsJsonObject().get("Channels").toString());
    }

    @Test
    public void twoCommunitiesOfOneNameLeaveTheOtherRowsTheirOwnCommunity() throws Exception {
        // The list is written to community.json directly, with communities_cache at its largest
        // value, and the spinner is used at once without waiting for a load.
        prefs.edit().putString("idComunidad", "1").putBoolean("haSeleccionadoComunidad", true)
                .putLong("communities_cache", Long.MAX_VALUE).commit();
        // Template for one entry: Codigo, the base URL of BackendServer, and the Spanish portal
        // name.
        String community = "{\"Codigo\":\"%s\",\"URL\":\"" + BackendServer.baseUrl() + "\",\"Idioma\":{\"esp\":{\"NombrePortal\":\"%s\"}}}";
        Files.write(new File(app.getFilesDir(), "community.json").toPath(), ("[" + String.format(community, "1", "Kirolbet")
                + "," + String.format(community, "2", "Kirolbet") + "," + String.format(community, "7", "Kirolbet España") + "]")
                .getBytes(StandardCharsets.UTF_8));
        ElegirComunidad chooser = Robolectric.buildActivity(ElegirComunidad.class,
                new Intent(app, ElegirComunidad.class).putExtra("desdeAjustes", "true")).setup().get();
        Spinner spinner = chooser.findViewById(R.id.spinnerComunidades);

        // Rows 0 and 1 share the name Kirolbet; the codEmpresa sent must still be row 2's own
        // code, 7.
        spinner.setSelection(2);
        assertEquals("Kirolbet España", spinner.getSelectedItem());
        chooser.findViewById(R.id.botonGuardarComunidad).performClick();
        assertEquals("7", started(chooser, AvisoLoginUnico.class).getStringExtra("codEmpresa"));
    }

    @Test
    public void stayLeavesTheCommunityAsItWas() {
        prefs.edit().putString("idComunidad", "1").putBoolean("haSeleccionadoComunidad", true).commit();
        // Built directly with the extras the chooser would pass, including an empty user and
        // password and hacerLogin false.
        AvisoLoginUnico aviso = Robolectric.buildActivity(AvisoLoginUnico.class, new Intent(app, AvisoLoginUnico.class)
                .putExtra("codEmpresa", "7").putExtra("user", "").putExtra("password", "")
                .putExtra("hacerLogin", false).putExtra("desdeAjustes", true)).setup().get();

        // Staying finishes the notice, keeps idComunidad at 1 and starts nothing.
        aviso.findViewById(R.id.botonPermanecer).performClick();
        assertTrue(aviso.isFinishing());
        assertEquals("1", prefs.getString("idComunidad", ""));
        assertNull(shadowOf(aviso).getNextStartedActivity());
    }
}
