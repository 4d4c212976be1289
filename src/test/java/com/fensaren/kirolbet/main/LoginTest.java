/*
 * Tests the login form in LoginActivity, its links, and the web login screen Login against
 * BackendServer. Each test starts with the tour done, community 1 and /esp/ chosen, and it clears
 * the statics that keep a WebView and a fallback flag across tests. A success is followed through
 * the stored prefs, the device's user channel and the MainActivity intent the form starts. It is
 * then followed through the cookies and the javascript: login model that the next MainActivity
 * sets. Failures are followed through field errors, or through a restarted form showing an alert.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.web.WebViewManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in on the app's login form against the backend stand-in, its links, and the web login page. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        prefs = PrefsHelper.getPrefs(app);
        prefs.edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").putString("idioma", "/esp/").commit();
        // The app keeps these in statics, which outlive one test's activities.
        WebViewManager.webView = null;
        LoginActivity.usingFallbackWebView = false;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, idling the main looper on each pass, then fails
     * with "timed out" if the condition still does not hold.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next activity started from the given one that is of the given type (others are passed over). */
    static Intent started(Activity from, Class<?> type) {
        // Returns null when the queue empties without a match, so callers' asserts fail on that
        // null. Intents without a component are skipped instead of throwing.
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Fills both fields and clicks sign in; the login answer arrives later, so callers wait for
     * its effects.
     */
    private static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void loginFromMainOpensMainLoggedInWithTheSession() throws Exception {
        // The host is read first because it serves both the page URL and the cookie lookup at the
        // end.
        String host = PrefsHelper.getHost(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("URL_EXTRA", "/Android/esp/Inicio")).setup().get();
        // On a phone the WebView reports the page it shows (Robolectric's reports the last javascript: URL).
        WebViewManager.webView.loadUrl(host + "/Android/esp/Inicio");
        // The login item comes from the menu kept in MainActivity.optionsMenu; the LoginActivity
        // it starts is then built from that intent.
        main.onOptionsItemSelected(MainActivity.optionsMenu.findItem(R.id.login));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(main, LoginActivity.class)).setup().get();

        signIn(login, "usuario1", "Clave1234");
        // userId is stored once the login answer is handled, so waiting for it orders the checks
        // after the result.
        waitFor(() -> !prefs.getString("userId", "").isEmpty());

        assertEquals("usuario1", BackendServer.loggedUser("test-device"));
        waitFor(() -> BackendServer.channelsOf("test-device").contains("u1-1001"));
        assertEquals("usuario1", prefs.getString("usr", ""));
        // Remember-me is not ticked, so no pwd key may be written.
        assertFalse("remember-me unticked keeps no password", prefs.contains("pwd"));
        Intent next = started(login, MainActivity.class);
        // The form hands over to MainActivity with URL_EXTRA LOGEADO; building that activity below
        // is what the cookie and model checks depend on.
        assertEquals("LOGEADO", next.getStringExtra("URL_EXTRA"));

        Robolectric.buildActivity(MainActivity.class, next).create().start().resume();
        // The recorded login response supplies the sessionId, aspxAuth and tokenSeed values the
        // app must pass on.
        JsonObject answer = BackendServer.lastRequest("/api/login").responseJson().getAsJsonObject();
        String cookies = CookieManager.getInstance().getCookie(host);
        // The whole cookie string is the failure message, so a mismatch shows what was actually
        // set.
        assertTrue(cookies, cookies.contains("ASP.NET_SessionId=" + answer.get("sessionId").getAsString()));
        assertTrue(cookies, cookies.contains(".ASPXAUTH=" + answer.get("aspxAuth").getAsString()));
        String model = shadowOf(WebViewManager.webView).getLastLoadedUrl();
        assertTrue(model, model.startsWith("javascript:window.loginModel = ") && model.contains(answer.get("tokenSeed").getAsString()));
    }

    @Test
    public void emptyUserAndPasswordAreRefusedOnTheForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(login, "", "");

        EditText user = login.findViewById(R.id.user);
        // Blank fields are refused on the form itself: both fields get an error, focus goes to the
        // user field, nothing is started and no login request is sent.
        assertEquals(login.getString(R.string.errorUsuarioRequired), String.valueOf(user.getError()));
        assertEquals(login.getString(R.string.errorPasswordRequired),
                String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));
        assertTrue(user.hasFocus());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(BackendServer.requests("/api/login").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageOnTheForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(login, "usuario1", "Clave0000");
        // A wrong password finishes the form and starts a new LoginActivity; building that new
        // form is what shows the server's message as an alert.
        waitFor(login::isFinishing);

        Intent again = started(login, LoginActivity.class);
        Robolectric.buildActivity(LoginActivity.class, again).setup();
        assertEquals("Usuario o contraseña incorrectos",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", prefs.getString("userId", ""));
    }

    @Test
    public void rememberMeKeepsThePasswordEncryptedForTheNextForm() throws Exception {
        // The server allowed autologin at an earlier login, so the form offers "remember me".
        prefs.edit().putString("autologin", "1").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click ticks the checkbox, which the form offers because autologin is 1.
        login.findViewById(R.id.checkBoxRecordar).performClick();

        signIn(login, "usuario2", "Clave5678");
        waitFor(() -> prefs.contains("pwd"));

        // pwd holds something other than the plain password, yet the next form restores Clave5678
        // from it, so it is stored in a reversible form.
        assertNotEquals("Clave5678", prefs.getString("pwd", ""));
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("usuario2", ((EditText) next.findViewById(R.id.user)).getText().toString());
        assertEquals("Clave5678", ((EditText) next.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) next.findViewById(R.id.checkBoxRecordar)).isChecked());
    }

    @Test
    public void recoverPasswordAndRegisterOpenTheirPages() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        login.findViewById(R.id.recordar_pass).performClick();
        // Each click starts MainActivity with its link resource as URL_EXTRA. started consumes
        // each intent, so the second lookup finds the second start.
        assertEquals(login.getString(R.string.linkRecuperarPass), started(login, MainActivity.class).getStringExtra("URL_EXTRA"));
        login.findViewById(R.id.noTienesCuenta).performClick();
        assertEquals(login.getString(R.string.linkRegistrate), started(login, MainActivity.class).getStringExtra("URL_EXTRA"));
    }

    @Test
    public void webLoginPageLoadsTheLoginLink() {
        Robolectric.buildActivity(Login.class).setup();

        // Login loads the host plus the linkLogin path into the shared WebView.
        assertEquals(PrefsHelper.getHost(app) + app.getString(R.string.linkLogin),
                shadowOf(WebViewManager.webView).getLastLoadedUrl());
    }
}
