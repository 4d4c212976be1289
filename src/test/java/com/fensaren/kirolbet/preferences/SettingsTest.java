/*
 * Drives the settings reached from the main screen's menu under Robolectric: each test boots
 * MainActivity against the local backend server, opens MyFragmentPreferenceActivity through the
 * menu item, taps a header by its index and then either reads the preference fragment shown in
 * place or builds the activity the header starts. The header indices come from the order the first
 * test asserts (0 notifications, 1 advanced, 2 languages, 3 links, 4 community, 5 tell a friend, 6
 * clear cache, 7 report a problem), and every other test relies on them. Effects on the page are
 * read from the shared static WebViewManager.webView, and scheduled alarms from the shadow
 * AlarmManager. The most recent settings controller is kept in a field so a test can destroy that
 * screen before it opens another.
 */
package com.fensaren.kirolbet.preferences;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings (MyFragmentPreferenceActivity), opened from the main screen's menu, and each of its screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private MainActivity main;
    /**
     * Each openSettings call overwrites this, so only the most recently opened settings can be
     * paused, stopped and destroyed through it.
     */
    private ActivityController<MyFragmentPreferenceActivity> settingsController;
    /**
     * Captured when the test instance is built, before any test runs, so tearDown can undo the
     * language test's switch of the default locale to "eu".
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // The backend is started and reset before MainActivity is built, so the main screen's
        // first requests reach a server that was just reset.
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        // A user past the tour, with community 1 chosen, reaches the main screen.
        PrefsHelper.getPrefs(app).edit().putBoolean("tutorialHecho", true)
                .putBoolean("haSeleccionadoComunidad", true).putString("idComunidad", "1").commit();
        // Database keeps a counter, a helper and a connection in static fields. Resetting them by
        // reflection makes this test start from a zero count with no helper or connection,
        // whatever an earlier test left there.
        setStatic(Database.class, "openCount", new AtomicInteger());
        setStatic(Database.class, "helper", null);
        setStatic(Database.class, "database", null);
        // setup() takes the activity through create, start, resume and visible, so its options
        // menu is ready when openSettings clicks the settings item.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("URL_EXTRA", app.getString(R.string.linkIndex))).setup().get();
        // 40 rounds of idle plus a 50 ms sleep give the main screen about two seconds of queued
        // and background work before a test starts.
        idle(40);
    }

    @After
    public void tearDown() {
        // The languages test changes the JVM-wide default locale, so it is restored here or later
        // tests would run in Basque.
        Locale.setDefault(locale);
    }

    @Test
    public void settingsFromTheMenuListEachScreenWithChooseCommunity() throws Exception {
        List<String> opened = new ArrayList<>();
        // Every header gets a freshly opened settings screen, which is destroyed at the end of its
        // pass, so a fragment or started activity from one tap never carries into the next.
        for (int i = 0; i < openSettings().getListView().getAdapter().getCount(); i++) {
            MyFragmentPreferenceActivity settings = openSettings();
            Intent next = clickHeader(settings, i);
            // A null intent means the header showed a fragment inside the settings, so the class
            // of the topmost fragment is recorded; otherwise the class the intent targets is
            // recorded.
            opened.add(next == null ? shownScreen(settings).getClass().getName() : next.getComponent().getClassName());
            // The flag is compared as the string "true", so it must be sent as a String extra and
            // not as a boolean.
            if (next != null && next.hasExtra("desdeAjustes")) assertEquals("true", next.getStringExtra("desdeAjustes"));
            settingsController.pause().stop().destroy();
        }
        // This order fixes the header indices that openScreen and clickHeader are given in the
        // other tests, so reordering the headers breaks those tests as well.
        assertEquals(Arrays.asList(MyPreferenceFragmentNotificaciones.class.getName(),
                MyPreferenceFragmentFuncionesAvanzadas.class.getName(), MyPreferenceFragmentIdiomas.class.getName(),
                MyPreferenceFragmentEnlacesInteres.class.getName(), ElegirComunidad.class.getName(),
                HablaDeNosotros.class.getName(), LimpiarCacheActivity.class.getName(),
                ReportesProblemasUsuarios.class.getName()), opened);
    }

    @Test
    public void silencingUnticksSoundAndVibrationUntilSilenceServiceLiftsIt() throws Exception {
        PreferenceFragment screen = openScreen(MyPreferenceFragmentNotificaciones.class, 0);
        ListPreference silence = (ListPreference) screen.findPreference(app.getString(R.string.clave_silenciar_notificacion));
        CheckBoxPreference sound = (CheckBoxPreference) screen.findPreference(app.getString(R.string.clave_habilitar_sonido));
        CheckBoxPreference vibration = (CheckBoxPreference) screen.findPreference(app.getString(R.string.clave_vibracion));

        long before = System.currentTimeMillis();
        // ListPreference.setValue stores the value without calling the preference's change
        // callback, so everything asserted next is a reaction to the stored value changing.
        silence.setValue("2");
        // Silencing must both untick and grey out sound and vibration; any one of the four flags
        // left true fails the test.
        assertFalse(sound.isChecked() || sound.isEnabled() || vibration.isChecked() || vibration.isEnabled());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The value "2" means two hours, 7,200,000 ms. The trigger time must lie between the time
        // taken just before setValue plus two hours and the time right now plus two hours.
        assertTrue(alarm.triggerAtTime >= before + 2 * 3600000L && alarm.triggerAtTime <= System.currentTimeMillis() + 2 * 3600000L);
        // The PendingIntent's saved intent shows which service the alarm will start when it fires.
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SilenceService.class.getName(), service.getComponent().getClassName());

        // The alarm goes off.
        Robolectric.buildService(SilenceService.class, service).create().startCommand(0, 1);

        // The service writes "0" back to the default shared preferences. The same checkbox objects
        // on the screen, which is still open, come back ticked and enabled, which shows the screen
        // follows later changes to the stored value.
        assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString(silence.getKey(), null));
        assertTrue(sound.isChecked() && sound.isEnabled() && vibration.isChecked() && vibration.isEnabled());
    }

    @Test
    public void themeChoiceIsSentToThePage() throws Exception {
        PreferenceFragment screen = openScreen(MyPreferenceFragmentFuncionesAvanzadas.class, 1);

        ((ListPreference) screen.findPreference(app.getString(R.string.clave_cambio_tema))).setValue("Oscuro");

        // The chosen value goes into the JavaScript call verbatim and in single quotes; "Oscuro"
        // becomes cambiarAndroidTheme('Oscuro').
        assertEquals("javascript:apiApp.cambiarAndroidTheme('Oscuro')", shadowOf(WebViewManager.webView).getLastLoadedUrl());
    }

    @Test
    public void languagesOfTheSportListArePickedAndChangeTheLanguage() throws Exception {
        PreferenceFragment screen = openScreen(MyPreferenceFragmentIdiomas.class, 2);
        ListPreference languages = (ListPreference) screen.findPreference(app.getString(R.string.clave_lista_idioma));
        // The user sees the two-letter labels, while the three-letter codes are what gets stored
        // and sent to the page.
        assertArrayEquals(new String[]{"ES", "EU", "EN"}, languages.getEntries());
        assertArrayEquals(new String[]{"esp", "eus", "eng"}, languages.getEntryValues());

        languages.setValue("eus");

        // Choosing "eus" saves that code, sets the default locale's language to "eu" and tells the
        // page with an empty first argument. It also finishes the settings activity so the
        // settings can be rebuilt in the new language.
        assertEquals("eus", LocaleManager.getSavedLanguage(app));
        assertEquals("eu", Locale.getDefault().getLanguage());
        assertEquals("javascript:apiApp.changeLanguage('','eus')", shadowOf(WebViewManager.webView).getLastLoadedUrl());
        assertTrue(screen.getActivity().isFinishing());
    }

    @Test
    public void languageScreenLeftNoLongerActsOnOtherSettings() throws Exception {
        openScreen(MyPreferenceFragmentIdiomas.class, 2);
        // The languages screen is fully destroyed before the notifications screen is opened on a
        // new settings activity.
        settingsController.pause().stop().destroy();
        PreferenceFragment screen = openScreen(MyPreferenceFragmentNotificaciones.class, 0);
        // The saved language is read before the toggle, so the check afterwards catches any
        // rewrite the toggle causes.
        String language = LocaleManager.getSavedLanguage(app);

        CheckBoxPreference sound = (CheckBoxPreference) screen.findPreference(app.getString(R.string.clave_habilitar_sonido));
        // Flipping sound changes a preference that belongs to another screen. A listener left over
        // from the destroyed languages screen would finish this activity or rewrite the language
        // here.
        sound.setChecked(!sound.isChecked());

        assertFalse(screen.getActivity().isFinishing());
        assertEquals(language, LocaleManager.getSavedLanguage(app));
    }

    @Test
    public void linkOfInterestOpensItsPage() throws Exception {
        PreferenceFragment screen = openScreen(MyPreferenceFragmentEnlacesInteres.class, 3);

        // android.R.id.list is the ListView that PreferenceFragment inflates; the item at position
        // 1 is the help link.
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(1);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(app.getString(R.string.enlace_interes_ayuda_url), next.getDataString());
    }

    @Test
    public void clearCacheEmptiesTheCachesAndLoadsTheLivePage() throws Exception {
        // createNewFile returns false if the file already exists, so the assertion also ensures
        // the test starts with a new file.
        File cached = new File(app.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        // Robolectric records the started intent but launches nothing, so the test builds
        // LimpiarCacheActivity itself from that intent.
        Intent intent = clickHeader(openSettings(), 6);

        // All of the activity's work happens inside setup(), so every effect can be checked as
        // soon as setup() returns.
        LimpiarCacheActivity activity = Robolectric.buildActivity(LimpiarCacheActivity.class, intent).setup().get();

        assertFalse(cached.exists());
        assertTrue(shadowOf(WebViewManager.webView).wasClearCacheCalled());
        assertEquals(app.getString(R.string.cache_eliminada), ShadowToast.getTextOfLatestToast());
        // The page opened afterwards is the host plus "/Android/", the saved language and "/Live";
        // with "esp" saved that is <host>/Android/esp/Live.
        assertEquals(PrefsHelper.getHost(app) + "/Android/" + LocaleManager.getSavedLanguage(app) + "/Live", shadowOf(WebViewManager.webView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearCacheOpenedWithoutTheSharedWebViewStillCloses() throws Exception {
        // The intent is taken while the shared WebView still exists; only after that is the
        // WebView cleared.
        Intent intent = clickHeader(openSettings(), 6);
        WebViewManager.webView = null; // the phone ended the app and brought it back on the settings

        LimpiarCacheActivity activity = Robolectric.buildActivity(LimpiarCacheActivity.class, intent).setup().get();

        // With webView null there is no cache call or page load to check, so the test asserts only
        // the toast and finishing, and it fails on any exception during setup.
        assertEquals(app.getString(R.string.cache_eliminada), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tellAFriendSharesTheDownloadLink() throws Exception {
        Intent intent = clickHeader(openSettings(), 5);

        HablaDeNosotros activity = Robolectric.buildActivity(HablaDeNosotros.class, intent).setup().get();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A blank line ("\n\n") must come right before the download link in the shared text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("\n\n" + app.getString(R.string.enlaceDescargaApp)));
    }

    @Test
    public void reportAProblemMailsTheAppAndDeviceDetails() throws Exception {
        Intent intent = clickHeader(openSettings(), 7);

        ReportesProblemasUsuarios activity = Robolectric.buildActivity(ReportesProblemasUsuarios.class, intent).setup().get();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // There is exactly one recipient, the problems address from the resources.
        assertArrayEquals(new String[]{app.getString(R.string.email_problemas)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The full text is the failure message, so a failed check shows what was actually mailed.
        assertTrue(text, text.contains("Modelo=" + android.os.Build.MODEL) && text.contains("Portal=" + PrefsHelper.getHost(app)));
    }

    // ------------------------------------------------------------------------------------------------ helpers

    private MyFragmentPreferenceActivity openSettings() throws Exception {
        // The settings are reached the way a user reaches them, through the main screen's menu
        // item, so the test also checks that the menu entry starts the settings.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity removes the intent it returns, so a second call would not see the
        // same settings intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        settingsController = Robolectric.buildActivity(MyFragmentPreferenceActivity.class, next).setup();
        // Five idle rounds let the header list fill before callers read it.
        idle(5);
        return settingsController.get();
    }

    /** Taps header i and returns the activity it starts, or null for a screen shown in the settings themselves. */
    private static Intent clickHeader(MyFragmentPreferenceActivity settings, int i) {
        // The headers are the activity's own ListView, so position i is header i in the order
        // asserted by the first test.
        ListView headers = settings.getListView();
        shadowOf(headers).performItemClick(i);
        // A header that shows a fragment starts no activity, so this returns null for it.
        return shadowOf(settings).getNextStartedActivity();
    }

    private PreferenceFragment openScreen(Class<? extends PreferenceFragment> type, int header) throws Exception {
        MyFragmentPreferenceActivity settings = openSettings();
        clickHeader(settings, header);
        PreferenceFragment screen = shownScreen(settings);
        // If the headers are reordered, the test fails here on the class and not later on a
        // missing preference.
        assertEquals(type, screen.getClass());
        return screen;
    }

    private static PreferenceFragment shownScreen(MyFragmentPreferenceActivity settings) throws Exception {
        // Two idle rounds let the fragment transaction queued by the header tap commit before the
        // fragments are listed.
        idle(2);
        List<android.app.Fragment> fragments = settings.getFragmentManager().getFragments();
        // The most recently added fragment is taken as the screen on show.
        return (PreferenceFragment) fragments.get(fragments.size() - 1);
    }

    private static void idle(int times) throws InterruptedException {
        // Each round runs the main looper's queued tasks and then sleeps 50 ms, so work on other
        // threads can post its results back for the next round.
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the given class itself, so the name must
        // be the exact static field of that class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
