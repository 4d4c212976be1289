/*
 * Drives the Welcome launcher under Robolectric. Each test builds the activity, taps its landing
 * cells or menu, and reads the activity it started from the shadow's queue of started intents.
 * setUp starts and resets the backend and fixes ANDROID_ID before every test. landing writes the
 * preferences that skip the intro tour, then waits on LandingSlider so that image loading finishes
 * inside the test that caused it. Tests that check a started activity clear the queue first, since
 * creating the activity may already have queued one.
 */
package com.fensaren.kirolbet.welcome;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.tour.IntroTour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher as the phone opens it (the Application is created first by the runner): routing and the landing. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * The Application the runner created for this test. Its resources give the expected strings,
     * and its shadow takes permission grants.
     */
    private Application app;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        // A fixed Android ID, so code that reads the device ID sees the same value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    }

    /**
     * Marks the tutorial done and community 7 chosen, so Welcome shows the landing instead of
     * routing to IntroTour as a fresh install does. everLoggedIn is stored as
     * usuarioLogeadoAlgunaVez: 0 in most tests, 1 for a returning user. commit writes
     * synchronously, so the values are in place before the activity is built.
     */
    private Welcome landing(int everLoggedIn) {
        PrefsHelper.getPrefs(app).edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "7").putInt("usuarioLogeadoAlgunaVez", everLoggedIn).commit();
        return LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
    }

    /**
     * Delivers a press and release at point (1,1) in the cell's own coordinates, both stamped with
     * the current uptime. Handlers reached through touch dispatch therefore run, unlike
     * performClick, which only calls the click listener.
     */
    private static void tap(View cell) {
        long t = SystemClock.uptimeMillis();
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Takes the oldest started activity off the shadow's queue, checks that it is MainActivity and
     * returns the page it was sent to in URL_EXTRA. With nothing queued, next is null and the test
     * fails with an exception.
     */
    private static String openedUrl(Welcome welcome) {
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("URL_EXTRA");
    }

    @Test
    public void freshInstallRoutesToTheIntroTour() {
        // Built without landing's preferences, so the tutorial is not marked done.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(IntroTour.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void landingShowsSixCellsThatOpenTheirPages() {
        Welcome welcome = landing(0);
        // Each row holds the cell's button id, its label id, and the string the label must show.
        int[][] cells = {{R.id.buttonLive, R.id.textButtonLive, R.string.landingLive},
                {R.id.buttonDeportes, R.id.textButtonDeportes, R.string.landingDeportes},
                {R.id.buttonFutbol, R.id.textoButtonFutbol, R.string.landingFutbol},
                {R.id.buttonRegistro, R.id.textButtonRegistro, R.string.landingRegistrate},
                {R.id.buttonLectorDeBoletos, R.id.textoButtonLectorDeBoletos, R.string.landingLectorDeBoletos},
                {R.id.buttonLocales, R.id.textButtonLocales, R.string.landingCelda5}};
        for (int[] cell : cells) {
            assertTrue(welcome.findViewById(cell[0]).isShown());
            assertEquals(app.getString(cell[2]), ((TextView) welcome.findViewById(cell[1])).getText().toString());
        }
        // Drops whatever setup queued, so each openedUrl below reads, in order, the intent its own
        // tap started.
        shadowOf(welcome).clearNextStartedActivities();

        tap(welcome.findViewById(R.id.buttonLive));
        assertEquals(app.getString(R.string.linkLive), openedUrl(welcome));
        tap(welcome.findViewById(R.id.buttonDeportes));
        assertEquals(app.getString(R.string.linkIndex), openedUrl(welcome));
        tap(welcome.findViewById(R.id.buttonFutbol));
        assertEquals(app.getString(R.string.linkFutbol), openedUrl(welcome));
        tap(welcome.findViewById(R.id.buttonRegistro));
        assertEquals(app.getString(R.string.linkRegistrate), openedUrl(welcome));
        // The default image takes a plain click and opens the same index page as the Deportes
        // cell.
        welcome.findViewById(R.id.imageViewDefault).performClick();
        assertEquals(app.getString(R.string.linkIndex), openedUrl(welcome));

        // Locales opens MapView rather than MainActivity, so it is read directly instead of
        // through openedUrl.
        tap(welcome.findViewById(R.id.buttonLocales));
        Intent map = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MapView.class.getName(), map.getComponent().getClassName());
        // The flag travels as the string "true", not as a boolean extra.
        assertEquals("true", map.getStringExtra("LOCALES"));
    }

    /** Each landing label shows over its cell, not under the cell's button, in a colour that reads on the cell. */
    @Test
    public void landingLabelsShowOverTheirCellsInAReadableColour() {
        Welcome welcome = landing(0);
        int[][] cells = {{R.id.buttonLive, R.id.textButtonLive}, {R.id.buttonDeportes, R.id.textButtonDeportes},
                {R.id.buttonFutbol, R.id.textoButtonFutbol}, {R.id.buttonRegistro, R.id.textButtonRegistro},
                {R.id.buttonLectorDeBoletos, R.id.textoButtonLectorDeBoletos}, {R.id.buttonLocales, R.id.textButtonLocales}};
        for (int[] cell : cells) {
            View button = welcome.findViewById(cell[0]);
            TextView label = welcome.findViewById(cell[1]);
            // A label with a lower Z than its button fails; equal Z passes.
            assertTrue(label.getText() + " is drawn under its button", label.getZ() >= button.getZ());
            // Only solid colour backgrounds are measured; an image or shape background skips the
            // contrast check.
            if (button.getBackground() instanceof ColorDrawable) {
                assertTrue(label.getText() + " does not read on its cell",
                        contrast(label.getCurrentTextColor(), ((ColorDrawable) button.getBackground()).getColor()) >= 4.5);
            }
        }
    }

    /** WCAG contrast ratio of two colours: 1 for the same colour, 4.5 or more for text that reads. */
    public static double contrast(int colour1, int colour2) {
        // Relative luminance of each colour: index 0 for colour1, 1 for colour2.
        double[] light = new double[2];
        for (int k = 0; k < 2; k++) {
            int colour = k == 0 ? colour1 : colour2;
            // Alpha is dropped here, so a translucent colour is measured as if it were opaque.
            double[] c = {Color.red(colour), Color.green(colour), Color.blue(colour)};
            for (int i = 0; i < 3; i++) {
                // Scales each channel from 0..255 to 0..1.
                c[i] /= 255;
                // Undoes the sRGB gamma: small values are linear, larger ones follow the 2.4 power
                // curve. For example, 128/255 ≈ 0.502 becomes about 0.216.
                c[i] = c[i] <= 0.03928 ? c[i] / 12.92 : Math.pow((c[i] + 0.055) / 1.055, 2.4);
            }
            // Green is weighted most and blue least; white gives 1 and black 0.
            light[k] = 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2];
        }
        // Lighter over darker, so argument order does not matter. White on black gives 1.05 / 0.05
        // = 21, the maximum, and equal colours give 1.
        return (Math.max(light[0], light[1]) + 0.05) / (Math.min(light[0], light[1]) + 0.05);
    }

    @Test
    public void registerCellOffersUpcomingLiveToAUserWhoLoggedInBefore() {
        // 1 marks a user who has logged in before, which changes where the register cell leads.
        Welcome welcome = landing(1);
        shadowOf(welcome).clearNextStartedActivities();

        tap(welcome.findViewById(R.id.buttonRegistro));
        assertEquals(app.getString(R.string.linkProximosLive), openedUrl(welcome));
    }

    @Test
    public void ticketReaderAsksForTheCameraAndScansOnceGranted() {
        Welcome welcome = landing(0);
        shadowOf(welcome).clearNextStartedActivities();

        tap(welcome.findViewById(R.id.buttonLectorDeBoletos));
        // 700 is the request code the activity uses for the camera; the callback below must pass
        // the same one.
        assertEquals(700, shadowOf(welcome).getLastRequestedPermission().requestCode);
        // Robolectric does not deliver permission results by itself, so the grant is recorded on
        // the app and the callback is called by hand. The grant comes first so that any permission
        // check inside the callback sees the camera allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        welcome.onRequestPermissionsResult(700, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent scan = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("true", scan.getStringExtra("ESCANEAR"));
    }

    @Test
    public void loginMenuOpensLoginWhenLoggedOut() {
        Welcome welcome = landing(0);
        shadowOf(welcome).clearNextStartedActivities();

        shadowOf(welcome).clickMenuItem(R.id.login);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionLinkWithItsOwnQueryReachesTheSiteWhole() {
        // No landing preferences here, so setup routes toward IntroTour. Clearing drops that
        // intent, so only the web session's intent is read.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        shadowOf(welcome).clearNextStartedActivities();

        // The path already carries its own query string and is passed whole along with the token.
        Welcome.openWebSession("/Android/esp/Cuenta?tab=bonos&pagina=2", "TK1");

        Uri opened = shadowOf(welcome).getNextStartedActivity().getData();
        assertEquals("TK1", opened.getQueryParameter("token"));
        // getQueryParameter decodes the value, so getting the whole path back, with its own ? and
        // & and then nredirect=1, shows they were encoded into url. Unencoded, url would end at
        // tab=bonos and pagina would be a parameter of its own.
        assertEquals("/Android/esp/Cuenta?tab=bonos&pagina=2&nredirect=1", opened.getQueryParameter("url"));
    }

    @Test
    public void offlineTheLandingStillShowsAndLoginOnlyToasts() {
        // No active network. This is set before the activity is built, so it starts offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Welcome welcome = landing(0);
        assertTrue(welcome.findViewById(R.id.buttonLive).isShown());
        shadowOf(welcome).clearNextStartedActivities();

        shadowOf(welcome).clickMenuItem(R.id.login);
        assertEquals(app.getString(R.string.sin_conexion_login), ShadowToast.getTextOfLatestToast());
        // The queue must be empty, not merely free of LoginActivity.
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }
}
