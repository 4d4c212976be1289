/*
 * Walks the first-run tour and the post-update tutorial under Robolectric, reading progress from
 * the app's SharedPreferences. The first tour ends by setting tutorialHecho and starting
 * PantallaCorporativa with desdeTutorial "true", which assertEndsInCommunityChoice checks for both
 * the Next and the Skip path. The update tutorial is a dialog over Welcome, shown while
 * VersionAppPreferences differs from the installed versionName. Skipping it stores the installed
 * version, so the next Welcome shows nothing, while cancelling it leaves the mismatch, so it shows
 * again starting from page one.
 */
package com.fensaren.kirolbet.tour;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.PantallaCorporativa;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.welcome.LandingSlider;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The intro tour a fresh install walks through, and the update tutorial shown after an update. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    private Application app;
    /**
     * Taken once per test through PrefsHelper, the same preferences the tour screens read and
     * write.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        prefs = PrefsHelper.getPrefs(app);
    }

    private void assertEndsInCommunityChoice(TourActivity tour) {
        assertTrue(prefs.getBoolean("tutorialHecho", false));
        // Consumes the next started activity, so it is called once per tour.
        Intent next = shadowOf(tour).getNextStartedActivity();
        assertEquals(PantallaCorporativa.class.getName(), next.getComponent().getClassName());
        // The extra is the string "true", not a boolean.
        assertEquals("true", next.getStringExtra("desdeTutorial"));
    }

    @Test
    public void enterOpensTheTourWhosePagesAdvanceWithNextAndEndInCommunityChoice() {
        IntroTour intro = Robolectric.buildActivity(IntroTour.class).setup().get();
        // Enter on the intro starts TourActivity; that intent is passed on so the tour is launched
        // with the same extras.
        intro.findViewById(R.id.botonEntrar).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), next.getComponent().getClassName());

        TourActivity tour = Robolectric.buildActivity(TourActivity.class, next).setup().get();
        // Idling the looper lets the pager lay out its pages before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = tour.findViewById(R.id.pager);
        // The page count is a string resource, parsed as an int.
        assertEquals(Integer.parseInt(app.getString(R.string.config_num_pantallas_tutorial)), pager.getAdapter().getCount());
        assertEquals(app.getString(R.string.tutorialTituloPantalla_1),
                ((TextView) pager.getChildAt(0).findViewById(R.id.tituloTutorial)).getText().toString());
        assertEquals(app.getString(R.string.tutorialTextoPantalla_1),
                ((TextView) pager.getChildAt(0).findViewById(R.id.textoTutorial)).getText().toString());

        // Two Next presses move from page 0 to page 2 and the tour is not yet done; the following
        // press finishes it, which holds when the configured page count is 3.
        tour.findViewById(R.id.btnSiguiente).performClick();
        tour.findViewById(R.id.btnSiguiente).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertFalse(prefs.getBoolean("tutorialHecho", false));
        tour.findViewById(R.id.btnSiguiente).performClick();
        assertEndsInCommunityChoice(tour);
    }

    @Test
    public void skipEndsTheTourAtOnce() {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        tour.findViewById(R.id.btnSaltar).performClick();
        // Skip leaves the pager on its first page, so the tour ends without paging through.
        assertEquals(0, ((ViewPager) tour.findViewById(R.id.pager)).getCurrentItem());
        assertEndsInCommunityChoice(tour);
    }

    @Test
    public void updateTutorialShowsOnceWhenTheStoredVersionDiffers() throws Exception {
        // A returning user with a chosen community and a stored version of "0.9", which differs
        // from the installed one, so the update tutorial is due.
        prefs.edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "7").putString("VersionAppPreferences", "0.9").commit();
        // LandingSlider.shown is called with the Welcome activity to bring up the dialog; idling
        // the looper lets it appear.
        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertEquals(app.getString(R.string.tutorialActuTituloPantalla_1), ((TextView) ((ViewPager) tutorial
                .findViewById(R.id.pager)).getChildAt(0).findViewById(R.id.tituloTutorial)).getText().toString());

        tutorial.findViewById(R.id.btnSaltar).performClick();
        assertFalse(tutorial.isShowing());
        // Skipping writes the installed versionName into VersionAppPreferences, which is what
        // keeps the dialog from showing next time.
        String installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(installed, prefs.getString("VersionAppPreferences", ""));

        // Counts shown dialogs before a second Welcome; an unchanged count means no tutorial was
        // shown.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(Welcome.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateTutorialShownAgainStartsOnItsFirstPage() {
        prefs.edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "7").putString("VersionAppPreferences", "0.9").commit();
        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        Dialog tutorial = ShadowDialog.getLatestDialog();
        tutorial.findViewById(R.id.btnSiguiente).performClick();
        tutorial.findViewById(R.id.btnSiguiente).performClick();
        tutorial.cancel(); // a tap outside it, on the last page

        // The cancel did not update the stored version, so a new Welcome shows the tutorial again.
        Robolectric.buildActivity(Welcome.class).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        // One Next reaches page 1 only if the reopened dialog started at page 0, not at the last
        // page it was cancelled on.
        again.findViewById(R.id.btnSiguiente).performClick();

        assertTrue(again.isShowing());
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }
}
