/*
 * Covers the landing carousel on Welcome. Images are fetched from /api/imagenes, and their files
 * and a cache list go into the app's files dir, with the list's expiry in prefs. The tests also
 * cover reuse of that cache on the next launch, where tapping each slide leads, and the fallbacks
 * when the served list is empty. setUp skips the tutorial and community choice for community "1".
 * waitFor and cacheName are shared by all tests.
 */
package com.fensaren.kirolbet.managers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderLayout;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.welcome.LandingSlider;
import com.fensaren.kirolbet.welcome.Welcome;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Landing images: DynamicImageManager fetches them from the stand-in, HomeSlider shows them on the landing. */
@RunWith(RobolectricTestRunner.class)
public class LandingImagesTest {

    private Application ctx;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        PrefsHelper.getPrefs(ctx).edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").commit();
    }

    /**
     * Polls for up to 200 rounds of 50 ms, idling the main looper so posted UI work runs, and does
     * not fail on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The same name is both the list file under getFilesDir and the prefs key that holds its
     * expiry time.
     */
    private String cacheName() {
        return "image_cache_1_" + LocaleManager.getSavedLanguage(ctx) + ".json";
    }

    @Test
    public void landingShowsTheServedImagesKeptInFilesWithTheirExpiry() throws Exception {
        long before = System.currentTimeMillis();
        Welcome welcome = LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        SliderLayout slider = welcome.findViewById(R.id.imageViewDinamico);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // There is one indicator dot per shown slide. Three are expected, while promo_caducada.png
        // never gets a file.
        assertEquals(3, slider.getPagerIndicator().getChildCount());
        for (String name : new String[]{"promo_futbol.png", "promo_notificaciones.png", "promo_locales.png"}) {
            assertTrue(name, ctx.getFileStreamPath(name).exists());
        }
        assertFalse(ctx.getFileStreamPath("promo_caducada.png").exists());
        assertTrue(ctx.getFileStreamPath(cacheName()).exists());
        long lifetime = Long.parseLong(ctx.getString(R.string.caducidadContenidoCarruselMiliseconds));
        // The stored expiry must be at least the time at launch plus the lifetime in the string
        // resource caducidadContenidoCarruselMiliseconds.
        assertTrue(PrefsHelper.getPrefs(ctx).getLong(cacheName(), 0) >= before + lifetime);

        // A second Welcome, without LandingSlider.shown, must still show three slides.
        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        SliderLayout cached = again.findViewById(R.id.imageViewDinamico);
        assertEquals(View.VISIBLE, cached.getVisibility());
        assertEquals(3, cached.getPagerIndicator().getChildCount());
        // The test asks for 2 requests yet finds 1, which shows the second launch used the cached
        // list instead of fetching.
        assertEquals(1, BackendServer.awaitRequests("/api/imagenes", 2, 2000).size());
    }

    @Test
    public void tappingASlideOpensItsDestination() throws Exception {
        // deepCopy keeps all served entries while the live array is emptied and refilled each
        // round.
        JsonArray served = BackendServer.data().getAsJsonArray("imagenes").deepCopy();
        Class<?>[] opens = {MainActivity.class, ListadoNotificaciones.class, MapView.class};
        for (int i = 0; i < opens.length; i++) {
            JsonElement image = served.get(i);
            JsonArray one = BackendServer.data().getAsJsonArray("imagenes");
            while (one.size() > 0) one.remove(0);
            one.add(image);
            // An expiry of 0 makes the cached list stale, so this launch fetches the narrowed
            // list.
            PrefsHelper.saveLong(cacheName(), 0, ctx);

            Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
            SliderLayout slider = welcome.findViewById(R.id.imageViewDinamico);
            // The pager sits two levels inside the SliderLayout, and its children are the slide
            // views.
            ViewGroup pager = (ViewGroup) ((ViewGroup) slider.getChildAt(0)).getChildAt(0);
            waitFor(() -> slider.getVisibility() == View.VISIBLE && pager.getChildCount() > 0);
            while (shadowOf(welcome).getNextStartedActivity() != null) ;
            pager.getChildAt(0).performClick();

            Intent opened = shadowOf(welcome).getNextStartedActivity();
            assertEquals(opens[i].getName(), opened.getComponent().getClassName());
            // Only the first destination's URL_EXTRA is checked.
            if (i == 0) assertEquals("/Android/esp/Deporte/futbol", opened.getStringExtra("URL_EXTRA"));
        }
    }

    @Test
    public void withNoImagesTheDefaultImageShows() throws Exception {
        JsonArray images = BackendServer.data().getAsJsonArray("imagenes");
        while (images.size() > 0) images.remove(0);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        BackendServer.awaitRequests("/api/imagenes", 1, 10000);
        // The list file appearing marks the fetch of the empty list as handled.
        waitFor(() -> ctx.getFileStreamPath(cacheName()).exists());
        ImageView main = welcome.findViewById(R.id.imageViewDefault);
        // The default drawable depends on the language: "landing_superior_" plus the saved
        // language. getIdentifier gives 0 when no such drawable exists, hence the next check.
        int landing = ctx.getResources().getIdentifier("landing_superior_" + LocaleManager.getSavedLanguage(ctx),
                "drawable", ctx.getPackageName());
        assertNotEquals(0, landing);
        assertEquals(landing, shadowOf(main.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aHostTheHeaderRequestCannotTakeStillFetchesAndFallsBackToTheAppSlides() throws Exception {
        JsonArray images = BackendServer.data().getAsJsonArray("imagenes");
        while (images.size() > 0) images.remove(0);
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        waitFor(() -> ctx.getFileStreamPath(cacheName()).exists());
        SliderLayout slider = welcome.findViewById(R.id.imageViewDinamico);
        ViewGroup pager = (ViewGroup) ((ViewGroup) slider.getChildAt(0)).getChildAt(0);
        // An empty served list leaves the slider with no slides.
        assertEquals(0, pager.getChildCount());

        // hostComunidad is pointed at the server address plus "/sin imagenes". The new manager
        // must still make a second /api/imagenes request and then fill the pager with slides.
        PrefsHelper.getPrefs(ctx).edit().putString("hostComunidad", BackendServer.baseUrl() + "/sin imagenes").commit();
        // The existing welcome is passed so the slides land in its pager.
        new DynamicImageManager(ctx, PrefsHelper.getPrefs(ctx), welcome);
        waitFor(() -> pager.getChildCount() > 0);
        assertEquals(2, BackendServer.requests("/api/imagenes").size());
        assertTrue(pager.getChildCount() > 0);
    }
}
