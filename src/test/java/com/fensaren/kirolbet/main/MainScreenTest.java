/*
 * Robolectric tests of MainActivity and the WebView it shares through WebViewManager. Each test
 * resets the local BackendServer and the app's static state through freshSpanishPhone, then opens
 * the activity with an Intent naming an app path. It then checks what the WebView's shadow
 * recorded: the last loaded URL, the evaluated scripts and the offline HTML. The sliding menu is
 * read and tapped through the static FragmentSlidingMenuList.adapter, so statics left by one test
 * can leak into the next; setUp and tearDown clear the ones these tests depend on. Menu downloads
 * and broadcasts finish only after settle pumps the main looper, so assertions come after it.
 */
package com.fensaren.kirolbet.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.preferences.MyFragmentPreferenceActivity;
import com.fensaren.kirolbet.web.PhoneWebView;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;
import com.fensaren.kirolbet.welcome.WelcomeTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main web screen: page loads, options menu, offline page, sliding menu (issue 9, jobs 1-4). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWebView.class)
public class MainScreenTest {

    /**
     * Set in every setUp; tests read the application context from it and use it to build Intents.
     */
    private Context ctx;
    /**
     * The BackendServer base URL, also stored as hostComunidad, so every expected URL is this host
     * plus a path.
     */
    private String host;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        host = freshSpanishPhone(ctx);
        // These statics outlive a test in the same JVM, so an earlier offline test or expanded
        // sport list would otherwise change what this test sees.
        WebViewManager.pendingReload = false;
        FragmentSlidingMenuList.sportsExpanded = false;
    }

    /**
     * A Spanish phone that chose community 1 (its host the stand-in, started with fresh data), with the app's statics
     * as after a fresh start. Returns the host.
     */
    public static String freshSpanishPhone(Context ctx) {
        // The server must be running before baseUrl can name it, and the same host goes into the
        // prefs so the pages the app builds point back at it.
        BackendServer.start();
        BackendServer.reset();
        String host = BackendServer.baseUrl();
        // The deep-link test expects getDeviceInfo to return exactly this value.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // commit writes synchronously, so the community, host and "/esp/" language are in place
        // before any activity reads them.
        PrefsHelper.getPrefs(ctx).edit().putString("idComunidad", "1").putString("hostComunidad", host)
                .putString("idioma", "/esp/").commit();
        // With no WebView held, the next activity creates its own, and its shadow records only
        // that test's loads.
        WebViewManager.webView = null;
        // The session, alert and cookie flags go back to the values a freshly started process
        // would hold.
        WebViewManager.WebAppInterface.inPreSessionExpires = false;
        WebViewManager.WebAppInterface.pAdviceTimeOutFinish = true;
        WebViewManager.WebAppInterface.alertActivityLanzado = false;
        MainActivity.cookieAlertShown = false;
        return host;
    }

    /**
     * setup runs the activity through create, start and resume. Clearing started activities
     * afterwards means a test's getNextStartedActivity sees only intents caused by its own
     * actions.
     */
    private MainActivity open(Intent intent) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * The path travels in URL_EXTRA, for example "/Android/esp/Inicio", which the first load turns
     * into host + "/Mobile/Inicio".
     */
    private Intent page(String path) {
        return new Intent(ctx, MainActivity.class).putExtra("URL_EXTRA", path);
    }

    private static ShadowWebView web() {
        return shadowOf(WebViewManager.webView);
    }

    /** The shared WebView carries this class's PhoneWebView shadow: later test classes get their own. */
    @After
    public void tearDown() {
        WebViewManager.webView = null;
    }

    /**
     * Ten rounds of idling the main looper with 30 ms sleeps give about 300 ms in which background
     * threads can post their results for the next idle to run.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /**
     * Titles of the adapter's current items in display order; the adapter is static, so this reads
     * the menu of whichever activity built it last.
     */
    private static List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : FragmentSlidingMenuList.adapter.items) titles.add(item.getTitle());
        return titles;
    }

    /**
     * Checking presence first means a missing title fails with the whole row list in the message.
     * The row is built fresh with no parent, and performClick returns true only when a click
     * listener is attached.
     */
    private static void tapRow(String title) {
        assertTrue(title + " in " + rows(), rows().contains(title));
        View row = FragmentSlidingMenuList.adapter.getView(rows().indexOf(title), null, null);
        assertTrue(title, row.performClick());
    }

    // ---- job 1: the main page

    @Test
    public void pageLoadsUnderMobileThenTheOpenPageIsAskedToChange() throws Exception {
        // On the first load the language segment is dropped and "/Android/esp/" becomes
        // "/Mobile/", giving host + "/Mobile/Deporte/futbol".
        open(page("/Android/esp/Deporte/futbol"));
        assertEquals(host + "/Mobile/Deporte/futbol", web().getLastLoadedUrl());

        // A second activity while the WebView already exists does not load a URL. Instead the open
        // page is asked through script to change, and PhoneWebView's scripts() keeps every script
        // run so far.
        Robolectric.buildActivity(MainActivity.class, page("/Android/esp/Live")).setup();
        settle();
        assertTrue(((PhoneWebView) web()).scripts().contains("apiApp.changePage('/Android/esp/Live')"));
    }

    @Test
    public void linksOffTheSiteDoNotLoadInTheAppsWebView() throws Exception {
        open(page("/Android/esp/Inicio"));
        WebViewClient client = web().getWebViewClient();
        // A URL on the community host returns false, so the WebView loads it; a URL off the site
        // returns true, so the app takes it over.
        assertFalse(client.shouldOverrideUrlLoading(WebViewManager.webView, host + "/Mobile/Deporte/futbol"));
        assertTrue(client.shouldOverrideUrlLoading(WebViewManager.webView, "https://www.example.org/"));
    }

    @Test
    public void deepLinkLoadsItsPageAndThePageGetsTheDeviceId() throws Exception {
        // With the cached id cleared, getDeviceInfo has to read the ANDROID_ID put into Settings.
        Welcome.androidId = null;
        // A view intent on the app's own scheme maps "movimientos" to the account movements page
        // under "/Mobile/".
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("kirolbet://movimientos"), ctx, MainActivity.class));
        assertEquals(host + "/Mobile/Cuenta/Movimientos", web().getLastLoadedUrl());
        assertEquals("test-device", ((WebViewManager.WebAppInterface) web().getJavascriptInterface("ANDAPPINTERFACE")).getDeviceInfo());
    }

    @Test
    public void backTwiceOnTheHomePageExits() throws Exception {
        MainActivity activity = open(page("/Android/esp/Inicio"));
        // On the home page the first back press only shows the toast, and the second one starts a
        // home-category intent.
        activity.onBackPressed();
        assertEquals(ctx.getString(R.string.back_button_pressed), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backAgainAfterTheTwoSecondWindowOnlyWarnsAgain() throws Exception {
        MainActivity activity = open(page("/Android/esp/Inicio"));
        activity.onBackPressed();
        // 2300 ms outlasts the two-second window, so the second press counts as a first press
        // again: two toasts and no home intent.
        Thread.sleep(2300);
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backOnAnotherPageReturnsHome() throws Exception {
        MainActivity activity = open(page("/Android/esp/Deporte/futbol"));
        activity.onBackPressed();
        // Away from home, back asks the page to change to Inicio instead of leaving the activity.
        assertEquals("apiApp.changePage('/Android/esp/Inicio')", web().getLastEvaluatedJavascript());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    // ---- job 2: the options menu

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        MainActivity activity = open(page("/Android/esp/Inicio"));
        ShadowActivity screen = shadowOf(activity);
        // Granting the camera up front lets the camera item start the capture screen directly,
        // without a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int[] items = {R.id.action_settings, R.id.notification, R.id.map, R.id.camera};
        Class<?>[] screens = {MyFragmentPreferenceActivity.class, ListadoNotificaciones.class, MapView.class,
                CaptureInAnyOrientation.class};
        // items and screens are parallel arrays: clicking items[i] must start exactly screens[i].
        for (int i = 0; i < items.length; i++) {
            screen.clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), screen.getNextStartedActivity().getComponent().getClassName());
        }

        screen.clickMenuItem(R.id.share);
        // Share starts a chooser whose EXTRA_INTENT holds the shared intent; its text ends with
        // the current page's "/Mobile/" URL.
        Intent shared = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(host + "/Mobile/Inicio"));

        screen.clickMenuItem(R.id.salir);
        assertTrue(screen.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void menuItemsActOnThePage() throws Exception {
        MainActivity activity = open(page("/Android/esp/Inicio"));
        ShadowActivity screen = shadowOf(activity);

        screen.clickMenuItem(R.id.refrescar);
        assertEquals("apiApp.reloadPage()", web().getLastEvaluatedJavascript());
        screen.clickMenuItem(R.id.botonLive);
        assertEquals("apiApp.changePage('/Android/esp/Live')", web().getLastEvaluatedJavascript());

        // The same item toggles the sliding menu: the first click opens it and the second closes
        // it.
        screen.clickMenuItem(R.id.menu);
        assertTrue(MainActivity.slidingMenu.isMenuShowing());
        screen.clickMenuItem(R.id.menu);
        assertFalse(MainActivity.slidingMenu.isMenuShowing());
    }

    // ---- job 3: offline

    @Test
    public void loadErrorShowsOfflinePageAndReconnectReloads() throws Exception {
        open(page("/Android/esp/Inicio"));
        // Reports a disconnected-network error for the current page, as the WebView would when
        // offline.
        web().getWebViewClient().onReceivedError(WebViewManager.webView, -2, "net::ERR_INTERNET_DISCONNECTED",
                host + "/Mobile/Inicio");
        // The offline page is loaded as HTML data with a base URL, not by loadUrl, so it is read
        // from that record.
        String offline = web().getLastLoadDataWithBaseURL().data;
        assertTrue(offline.contains(ctx.getString(R.string.servicioNoDisponible1)));
        // The background gradient runs between two valid rgba() colours on which the page's white text reads.
        Matcher rgba = Pattern.compile("rgba\\((\\d+),(\\d+),(\\d+),([\\d.]+)\\)").matcher(offline);
        for (int i = 0; i < 2; i++) {
            assertTrue(offline, rgba.find());
            // Only the red, green and blue groups are used, so the alpha in group 4 is ignored and
            // each colour is taken as opaque.
            int colour = Color.rgb(Integer.parseInt(rgba.group(1)), Integer.parseInt(rgba.group(2)), Integer.parseInt(rgba.group(3)));
            assertTrue(rgba.group(), WelcomeTest.contrast(Color.WHITE, colour) >= 4.5);
        }
        // The flag marks that the page must be loaded again once the connection returns.
        assertTrue(WebViewManager.pendingReload);

        // After this broadcast the original app path, host + "/Android/esp/Inicio", is loaded
        // rather than the "/Mobile/" form, and the flag is cleared.
        ctx.sendBroadcast(new Intent("kirolbet.CONNECTIVITY_CHANGE"));
        settle();
        assertEquals(host + "/Android/esp/Inicio", web().getLastLoadedUrl());
        assertFalse(WebViewManager.pendingReload);
    }

    // ---- job 4: the sliding menu

    @Test
    public void sportRowLoadsItsPage() throws Exception {
        open(page("/Android/esp/Inicio"));
        // A sport row sends changePage with the sport's lowercase name under
        // "/Android/esp/Deporte/".
        tapRow("BALONCESTO");
        assertEquals("apiApp.changePage('/Android/esp/Deporte/baloncesto')", web().getLastEvaluatedJavascript());
    }

    @Test
    public void searchBoxLoadsTheSearchPage() throws Exception {
        open(page("/Android/esp/Inicio"));
        // Row 0 of the menu holds the search box.
        EditText box = FragmentSlidingMenuList.adapter.getView(0, null, null).findViewById(R.id.buscador);
        // "Ath" is too short: it shows the warning, loads nothing, and leaves the initial page as
        // the last loaded URL.
        box.setText("Ath");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(ctx.getString(R.string.lateral_buscador_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(host + "/Mobile/Inicio", web().getLastLoadedUrl());

        box.setText("Athletic");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("apiApp.changePage('/Android/esp/Buscar/Athletic')", web().getLastEvaluatedJavascript());
    }

    @Test
    public void menuFileCutShortGivesTheDefaultMenuOnAFreshStart() throws Exception {
        // A JSON file cut off mid-string for community 1 in Spanish, named in the same
        // menuData_<community>_<language>.json form the language test later checks for English.
        Files.write(new File(ctx.getFilesDir(), "menuData_1_esp.json").toPath(), "{\"sports\":[{\"display\":\"Fu".getBytes());
        // Clearing the private static through reflection makes the menu build as on a fresh start
        // rather than reuse a parsed copy.
        Field languages = FragmentSlidingMenuList.class.getDeclaredField("languagesJson");
        languages.setAccessible(true);
        languages.set(null, null);
        open(page("/Android/esp/Inicio"));
        // The default menu must hold both a sport row and a language row.
        assertTrue(rows().toString(), rows().contains("BALONCESTO") && rows().contains("EU"));
    }

    @Test
    public void moreSportsExpandsAndLessFolds() throws Exception {
        open(page("/Android/esp/Inicio"));
        // setUp left the sports folded, so MOTOR stays hidden until the more-sports row is tapped.
        assertFalse(rows().contains("MOTOR"));
        tapRow(ctx.getString(R.string.lateral_mas_deportes));
        assertTrue(rows().contains("MOTOR"));
        assertFalse(rows().contains(ctx.getString(R.string.lateral_mas_deportes)));
        tapRow(ctx.getString(R.string.lateral_menos_deportes));
        assertFalse(rows().contains("MOTOR"));
        assertTrue(rows().contains(ctx.getString(R.string.lateral_mas_deportes)));
    }

    @Test
    public void languageRowSwitchesLanguageWithTheServedSportList() throws Exception {
        open(page("/Android/esp/Inicio"));
        // The menu is shown first so the test can prove that the language row closes it.
        MainActivity.slidingMenu.showMenu(true);
        tapRow("EN");
        assertFalse(MainActivity.slidingMenu.isMenuShowing());
        assertEquals("/eng/", PrefsHelper.getString("idioma", ctx));
        assertEquals("apiApp.changeLanguage('','eng')", web().getLastEvaluatedJavascript());

        // The language switch starts a menu fetch. The test waits up to 10 s for one request, then
        // settles up to 100 times, about 30 s, until the English list is shown.
        BackendServer.awaitRequests("/api/menu", 1, 10000);
        for (int i = 0; i < 100 && !rows().contains("Football"); i++) settle();
        assertTrue(rows().toString(), rows().contains("Football"));
        // The fetched menu is saved per community and language.
        assertTrue(new File(ctx.getFilesDir(), "menuData_1_eng.json").exists());

        MainActivity.slidingMenu.showMenu(true);
        tapRow(ctx.getString(R.string.lateral_mas_deportes));
        tapRow("Football");
        // Tapping a sport folds the expanded list.
        assertFalse(FragmentSlidingMenuList.sportsExpanded);
        List<String> scripts = ((PhoneWebView) web()).scripts();
        // Exactly one changeLanguage script appears in the whole history and the last script is a
        // page change, so the sport tap did not send the language again.
        assertEquals(1, scripts.stream().filter(script -> script.startsWith("apiApp.changeLanguage")).count());
        assertTrue(scripts.toString(), scripts.get(scripts.size() - 1).startsWith("apiApp.changePage("));
    }

    @Test
    public void menuFetchedBeforeAnySideMenuExistsIsStoredForIt() throws Exception {
        // With no adapter, this runs as if no side menu had been created yet, and MenuLoader is
        // built directly instead of through an activity.
        FragmentSlidingMenuList.adapter = null;
        new com.fensaren.kirolbet.managers.MenuLoader(ctx, PrefsHelper.getPrefs(ctx), true);
        BackendServer.awaitRequests("/api/menu", 1, 10000);
        // Bounded by 100 settles; the loop stops as soon as the cache reads as not expired.
        for (int i = 0; i < 100 && MenuDataCache.isMenuDataExpired(ctx, PrefsHelper.getPrefs(ctx)); i++) settle();
        assertTrue(MenuDataCache.menuDataExists(ctx));
        assertFalse(MenuDataCache.isMenuDataExpired(ctx, PrefsHelper.getPrefs(ctx)));
    }
}
