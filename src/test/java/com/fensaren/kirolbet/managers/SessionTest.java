/*
 * Tests the login session across Welcome and MainActivity against BackendServer: the balance and
 * session check, logging out from either screen, a session dropped on the server, and "my account"
 * links built from a token. loggedIn logs usuario1 in over plain HTTP and copies the result into
 * prefs and cookies the way the app keeps them. setUp also clears static state that outlives an
 * activity, so one test cannot leak a WebView, totals or visibility into the next.
 */
package com.fensaren.kirolbet.managers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.webkit.CookieManager;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.LandingSlider;
import com.fensaren.kirolbet.welcome.Welcome;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The logged-in session: its check against the backend stand-in, logging out, and links that need its token. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Application app;
    private SharedPreferences prefs;
    private String host;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        prefs = PrefsHelper.getPrefs(app);
        prefs.edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").putString("idioma", "/esp/").commit();
        // The host is read after the community and language are saved. It is the cookie URL and
        // the base of the redirect link.
        host = PrefsHelper.getHost(app);
        WebViewManager.webView = null;
        BetTotals.reset();
        Welcome.isVisible = false;
    }

    /**
     * Same polling as the other tests, except that it fails with "timed out" if the condition
     * never holds.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** usuario1 logged in from this device, as LoginManager leaves it: the stand-in's session, the prefs and cookies. */
    private JsonObject loggedIn() throws Exception {
        // The deviceId header ties the server's session to "test-device", which later checks look
        // up through loggedUser.
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.baseUrl() + "/api/login").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("deviceId", "test-device");
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"Username\":\"usuario1\",\"Password\":\"Clave1234\"}".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject answer = JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        // seed takes the tokenSeed from the answer, and it is later sent to /api/token.
        prefs.edit().putString("userId", "usuario1").putString("usr", "usuario1")
                .putString("seed", answer.get("tokenSeed").getAsString()).commit();
        CookieManager.getInstance().setCookie(host, "ASP.NET_SessionId=" + answer.get("sessionId").getAsString());
        CookieManager.getInstance().setCookie(host, ".ASPXAUTH=" + answer.get("aspxAuth").getAsString());
        // Clears the log, so the login call does not count in later request checks.
        BackendServer.clearRequests();
        return answer;
    }

    /**
     * Gives the drawable resource id the item's icon was created from.
     */
    private static int iconOf(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void balanceCheckStoresAndShowsTheUserBalanceAndBonuses() throws Exception {
        loggedIn();
        // usr is blanked, so only the balance check can fill it back in.
        prefs.edit().putString("usr", "").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("URL_EXTRA", "/Android/esp/Inicio")).setup().get();
        View nameAndBalance = MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo).getActionView();

        nameAndBalance.performClick();
        // The bonus count arriving in prefs is the last step awaited, after which name and balance
        // are checked.
        waitFor(() -> prefs.getInt("bonosDisponibles", 0) == 2);

        assertEquals("usuario1", prefs.getString("usr", ""));
        assertEquals("USUARIO1", ((TextView) nameAndBalance.findViewById(R.id.nombre_usuario)).getText().toString());
        // The balance is formatted to two decimals in the current locale, e.g. 130.50 shows as
        // "130,50" where the comma is the decimal mark.
        assertEquals(String.format(LocaleManager.getCurrentLocale(), "%.2f", 130.50),
                ((TextView) nameAndBalance.findViewById(R.id.saldo)).getText().toString());
        View bonuses = MainActivity.optionsMenu.findItem(R.id.bonosDisponibles).getActionView();
        assertEquals("2", ((TextView) bonuses.findViewById(R.id.badgeBonosDisponibles)).getText().toString());
    }

    @Test
    public void sessionCheckAnswerWithoutBalancesStillStoresTheUserAndBonusCount() throws Exception {
        prefs.edit().putString("usr", "usuario1").putInt("bonosDisponibles", 2).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With isLogged "0", an empty userName and an empty InfoPromos, usr becomes "" and the
        // bonus count 0, even though no balance fields are present.
        new LoginStatusChecker(app).onLoginStatusReceived(200,
                new JSONObject("{\"isLogged\":\"0\",\"userName\":\"\",\"InfoPromos\":[]}"));
        assertEquals("", prefs.getString("usr", "?"));
        assertEquals(0, prefs.getInt("bonosDisponibles", -1));
    }

    @Test
    public void welcomeLogoffEndsTheSession() throws Exception {
        loggedIn();
        Welcome welcome = LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        // The logoff item becomes visible only once the session check has seen the user as logged
        // in.
        waitFor(() -> Welcome.optionsMenu.findItem(R.id.logoff).isVisible());

        shadowOf(welcome).clickMenuItem(R.id.logoff);
        // userId turning empty marks the logout as finished.
        waitFor(() -> prefs.getString("userId", "").isEmpty());

        assertEquals(1, BackendServer.requests("/api/logoff").size());
        // The server has dropped the device's session, and the host's cookies are gone too.
        assertNull(BackendServer.loggedUser("test-device"));
        assertNull(CookieManager.getInstance().getCookie(host));
        assertEquals(R.drawable.user_off, iconOf(Welcome.optionsMenu.findItem(R.id.login)));
        assertFalse(Welcome.optionsMenu.findItem(R.id.logoff).isVisible());
    }

    @Test
    public void mainLoginItemWhenLoggedInAsksThePageToLogOut() throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("URL_EXTRA", "/Android/esp/Inicio")).setup().get();

        // In MainActivity, the login item sends no /api/logoff request. It loads a javascript URL
        // into the shared WebView, with "esp" taken from the saved language "/esp/".
        main.onOptionsItemSelected(MainActivity.optionsMenu.findItem(R.id.login));

        assertEquals("javascript:apiApp.logOut('esp')", shadowOf(WebViewManager.webView).getLastLoadedUrl());
    }

    @Test
    public void myAccountOpensTheBrowserWithTheSessionToken() throws Exception {
        JsonObject session = loggedIn();
        Welcome welcome = LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());

        shadowOf(welcome).clickMenuItem(R.id.login);
        // The browser starts only after the /api/token answer, so the test waits for the started
        // activity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        // The seed sent must be the one saved at login, and the token in the link is the one the
        // server answered.
        assertEquals(session.get("tokenSeed").getAsString(), BackendServer.lastRequest("/api/token").param("seed"));
        String token = BackendServer.lastRequest("/api/token").responseJson().getAsJsonObject().get("token").getAsString();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(host + "/esp/Application/RedirectSession?token=" + token + "&url=/Android/esp/Cuenta?nredirect=1"),
                browser.getData());
    }

    @Test
    public void sessionEndedOnTheServerClearsTheStoredLogin() throws Exception {
        loggedIn();
        // reset drops the server's session while the app still holds its login prefs and cookies.
        BackendServer.reset();

        LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());
        waitFor(() -> prefs.getString("userId", "").isEmpty());

        assertEquals("", prefs.getString("usr", "?"));
    }

    @Test
    public void myAccountWithAStaleSeedStillOpensThePage() throws Exception {
        loggedIn();
        // The server does not know this seed, so only the url part of the link is checked.
        prefs.edit().putString("seed", "stale").commit();
        Welcome welcome = LandingSlider.shown(Robolectric.buildActivity(Welcome.class).setup().get());

        shadowOf(welcome).clickMenuItem(R.id.login);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().contains("&url=/Android/esp/Cuenta"));
    }
}
