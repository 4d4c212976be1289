/*
 * Calls WebViewManager.WebAppInterface methods directly, as the page's script would, on a
 * MainActivity opened at /Android/esp/Inicio, then checks the screen changes, scripts and intents
 * that follow. setUp prepares the phone through MainScreenTest.freshSpanishPhone, whose returned
 * host the URL checks build on, and takes the bridge from the shared WebView under the name
 * ANDAPPINTERFACE. Scripts are read from the PhoneWebView shadow and started activities from the
 * activity's shadow, each after settle has idled the main looper, since bridge calls post their
 * work there. The saveFile tests point external storage at a per-process folder and clear
 * FileProvider's cache first, because both would otherwise keep folders from an earlier test.
 */
package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.backend.BackendServer;
import com.fensaren.kirolbet.main.AvisoLoginUnico;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.MainScreenTest;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's JavaScript bridge (WebViewManager.WebAppInterface), called as the page calls it (issue 9, job 5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWebView.class)
public class WebAppInterfaceTest {

    private Context ctx;
    private String host;
    /**
     * Kept so tests can drive lifecycle steps such as pause, stop and resume on the same activity.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private WebViewManager.WebAppInterface page;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        host = MainScreenTest.freshSpanishPhone(ctx);
        Welcome.showLanding = false;

        screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra("URL_EXTRA", "/Android/esp/Inicio")).setup();
        activity = screen.get();
        settle();
        // Drops what startup launched so next() sees only what a test's bridge call starts.
        shadowOf(activity).clearNextStartedActivities();
        // The same object the page calls; were it registered under another name this would be null
        // and every test would fail on it.
        page = (WebViewManager.WebAppInterface) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
    }

    /** The shared WebView carries this class's PhoneWebView shadow: later test classes get their own. */
    @After
    public void tearDown() {
        WebViewManager.webView = null;
    }

    /**
     * Ten rounds of idling the main looper with 30 ms pauses, about 300 ms, giving background work
     * time to post back.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** A phone's storage: the public Downloads folder inside the external storage root, the same root all run long. */
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "storage-" + ProcessHandle.current().pid());

    /**
     * The FileProvider cache is cleared before storage is repointed, so the next URI it builds
     * resolves against the new folder; emptying Downloads makes numbering start again from
     * boleto.pdf.
     */
    private static File emptyDownloads() throws ReflectiveOperationException {
        forgetFileProviderRoots();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        for (File file : downloads.listFiles()) file.delete();
        return downloads;
    }

    /** FileProvider keeps the roots it first found in a static cache; each Robolectric test has other folders. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads the support library's private sCache by reflection; if that field were renamed
        // this throws NoSuchFieldException.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Returns null when nothing new was started, which some tests assert.
     */
    private Intent next() throws InterruptedException {
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String lastScript() {
        return shadowOf(WebViewManager.webView).getLastEvaluatedJavascript();
    }

    private static View actionView(int id) {
        // Reads from the static options menu MainActivity keeps, so the menu must already exist
        // from setup.
        return MainActivity.optionsMenu.findItem(id).getActionView();
    }

    @Test
    public void loginAndLogOffSwitchMenuAndActionBar() throws Exception {
        // Balance and user name arrive as strings, as the page sends them.
        page.onLogin("25.5", "usuario1");
        settle();
        // Side-menu row 2 switches between the login and logout titles.
        assertEquals(ctx.getString(R.string.lateral_logout), FragmentSlidingMenuList.adapter.items.get(2).getTitle());
        assertEquals(R.drawable.user_on, shadowOf(MainActivity.optionsMenu.findItem(R.id.loginMain).getIcon()).getCreatedFromResId());

        page.onLogOff();
        settle();
        assertEquals(ctx.getString(R.string.lateral_login), FragmentSlidingMenuList.adapter.items.get(2).getTitle());
        assertEquals(R.drawable.user_off, shadowOf(MainActivity.optionsMenu.findItem(R.id.loginMain).getIcon()).getCreatedFromResId());
        assertFalse(MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo).isVisible());
        // Logging off also asks the page to reload itself.
        assertEquals("apiApp.reloadPage()", lastScript());
    }

    @Test
    public void balanceShowsInActionBarAndItsPopupActs() throws Exception {
        page.onLogin("12.5", "usuario1");
        // The two InfoPromos entries become the bonus badge "2".
        page.userDataSaldos("usuario1", "{\"SaldoDeposito\":10,\"SaldoPremios\":2.5,\"InfoPromos\":[{},{}]}", 0);
        settle();
        View bonuses = actionView(R.id.bonosDisponibles);
        assertEquals("2", ((TextView) bonuses.findViewById(R.id.badgeBonosDisponibles)).getText().toString());
        bonuses.performClick();
        assertEquals("apiApp.changePage('/Android/esp/Cuenta/Bonos')", lastScript());
        View balance = actionView(R.id.usuarioYSaldo);
        assertTrue(MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo).isVisible());
        assertEquals("USUARIO1", ((TextView) balance.findViewById(R.id.nombre_usuario)).getText().toString());
        // 12.5 shows as "12,50", with a decimal comma and two decimals.
        assertEquals("12,50", ((TextView) balance.findViewById(R.id.saldo)).getText().toString());

        // Each balance click opens MainActivity.balancePopup afresh; the first show-balance press
        // hides the amount behind texto_saldo, the second shows it again, now followed by
        // simbolo_moneda.
        balance.performClick();
        MainActivity.balancePopup.getContentView().findViewById(R.id.rowMostrarSaldo).performClick();
        assertEquals(ctx.getString(R.string.texto_saldo), ((TextView) balance.findViewById(R.id.saldo)).getText().toString());
        balance.performClick();
        MainActivity.balancePopup.getContentView().findViewById(R.id.rowMostrarSaldo).performClick();
        assertEquals("12,50" + ctx.getString(R.string.simbolo_moneda), ((TextView) balance.findViewById(R.id.saldo)).getText().toString());

        balance.performClick();
        MainActivity.balancePopup.getContentView().findViewById(R.id.rowIngresarSaldo).performClick();
        assertEquals("apiApp.changePage('/Android/esp/Cuenta/Ingresos')", lastScript());

        // Counted first because earlier calls may already have hit /api/islogged; the refresh row
        // must add exactly one more within 10,000 ms.
        int asked = BackendServer.requests("/api/islogged").size();
        balance.performClick();
        MainActivity.balancePopup.getContentView().findViewById(R.id.rowActualizarSaldo).performClick();
        assertEquals(asked + 1, BackendServer.awaitRequests("/api/islogged", asked + 1, 10000).size());
    }

    @Test
    public void betslipLinesShowOnTheBadge() throws Exception {
        page.bsLinesCount("3");
        settle();
        assertEquals("3", ((TextView) actionView(R.id.boletoMain).findViewById(R.id.lineas_boleto)).getText().toString());
    }

    @Test
    public void shareBetSlipOpensTwitterFacebookAndWhatsApp() throws Exception {
        // Registers a WhatsApp activity for text/plain ACTION_SEND, so tipo 2 has a package to
        // send to.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsApp);
        // tipo picks the target, as the checks below show: 0 Twitter, 1 Facebook, 2 WhatsApp.
        String bet = "{\"url\":\"http://b.es/1\",\"summary\":\"Mi boleto\",\"img\":\"\",\"title\":\"T\",\"tipo\":\"%s\"}";

        page.shareBetSlip(String.format(bet, "0"));
        assertEquals("https://twitter.com/intent/tweet?text=Mi+boleto&url=http%3A%2F%2Fb.es%2F1", next().getDataString());
        page.shareBetSlip(String.format(bet, "1"));
        assertEquals("http://m.facebook.com/sharer.php?u=http://b.es/1", next().getDataString());
        page.shareBetSlip(String.format(bet, "2"));
        Intent shared = next();
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("Mi boleto\nhttp://b.es/1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveFileWritesThePdfToDownloadsAndOpensIt() throws Exception {
        File downloads = emptyDownloads();
        // The bytes are the four-character PDF header; the name gets .pdf appended.
        page.saveFile(new byte[]{'%', 'P', 'D', 'F'}, "boleto");
        File pdf = new File(downloads, "boleto.pdf");
        assertArrayEquals(new byte[]{'%', 'P', 'D', 'F'}, Files.readAllBytes(pdf.toPath()));
        Intent open = next();
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString().endsWith("boleto.pdf"));
        // The file is opened through a content URI under the app's FileProvider authority, not a
        // file path.
        assertEquals("com.fensaren.kirolbet.provider", open.getData().getAuthority());
    }

    @Test
    public void saveFileKeepsEarlierFilesAndRefusesNamesOutsideDownloads() throws Exception {
        File downloads = emptyDownloads();
        page.saveFile(new byte[]{1}, "boleto");
        // Saving the same name again keeps the first file and writes boleto(1).pdf.
        page.saveFile(new byte[]{2}, "boleto");
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(downloads, "boleto.pdf").toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(new File(downloads, "boleto(1).pdf").toPath()));

        // Cleared so the null check below concerns the refused save alone.
        shadowOf(activity).clearNextStartedActivities();
        // A name climbing out with ../ must neither write next to Downloads nor open anything.
        page.saveFile(new byte[]{3}, "../boleto");
        assertFalse(new File(downloads.getParentFile(), "boleto.pdf").exists());
        assertEquals(null, next());
    }

    @Test
    public void mapMailWhatsAppPageAndCasinoOpenTheirApps() throws Exception {
        page.openMap();
        assertEquals(MapView.class.getName(), next().getComponent().getClassName());
        page.openMail("ayuda@kirolbet.es");
        assertArrayEquals(new String[]{"ayuda@kirolbet.es"}, next().getStringArrayExtra(Intent.EXTRA_EMAIL));
        page.openWhatsApp("600111222");
        // The bare number gets the +34 prefix and WhatsApp's user suffix.
        assertEquals("+34600111222@s.whatsapp.net", next().getStringExtra("jid"));
        page.openPage("https://www.kirolbet.es/promo");
        assertEquals("https://www.kirolbet.es/promo", next().getDataString());
        page.openCasinoGame("https://casino.kirolbet.es/juego/7");
        Intent tab = next();
        assertEquals("https://casino.kirolbet.es/juego/7", tab.getDataString());
        // The SESSION extra marks a Custom Tabs intent rather than a plain browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void helpRowFetchesTokenThenThePageOpensTheBrowserWithIt() throws Exception {
        // Logs in at BackendServer first, so the saved seed is one the server accepts when the
        // help row asks for a token.
        PrefsHelper.saveString("seed", logIn("usuario1", "Clave1234"), ctx);
        List<String> rows = new ArrayList<>();
        for (com.fensaren.kirolbet.main.MenuItem item : FragmentSlidingMenuList.adapter.items) rows.add(item.getTitle());
        // The help row is found by its title rather than a fixed position; getView with a null
        // parent is enough to click it.
        FragmentSlidingMenuList.adapter.getView(rows.indexOf(ctx.getString(R.string.lateral_ayuda)), null, null).performClick();

        // Expects the app to call the bridge back with a token starting TK and the help path; the
        // matcher is reset against each new last script.
        Matcher call = Pattern.compile("window.ANDAPPINTERFACE.openExternalPage\\('(TK\\w+)','(.*)'\\);").matcher("");
        // Up to 100 settle rounds, roughly 30 seconds, for the token fetch to finish.
        for (int i = 0; i < 100 && !call.reset(String.valueOf(lastScript())).matches(); i++) settle();
        assertTrue(String.valueOf(lastScript()), call.matches());
        assertEquals("/Android/esp/Ayuda", call.group(2));
        page.openExternalPage(call.group(1), call.group(2));
        // The help path gains nredirect=1 before it is put into the redirect URL.
        assertEquals(host + "/esp/Application/RedirectSession?token=" + call.group(1) + "&url=/Android/esp/Ayuda?nredirect=1",
                next().getDataString());
    }

    /** The login screen's part: logs in at the stand-in and answers the session's token seed. */
    private String logIn(String user, String password) throws Exception {
        // Posts the credentials as JSON to /api/login on the host the app uses and reads tokenSeed
        // from the reply.
        HttpURLConnection login = (HttpURLConnection) new URL(host + "/api/login").openConnection();
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        login.getOutputStream().write(("{\"Username\":\"" + user + "\",\"Password\":\"" + password + "\"}").getBytes(StandardCharsets.UTF_8));
        String answer = new String(login.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(answer).getString("tokenSeed");
    }

    @Test
    public void ingresoAppsOpensTheBrowserOnTheLogRedirect() throws Exception {
        page.ingresoApps("TK2", "Cuenta/Ingresos", "1");
        // Cuenta/Ingresos gains a leading slash and the token goes in tk.
        assertEquals(host + "/Mobile/LogRedirect?redirectTo=/Cuenta/Ingresos&tk=TK2", next().getDataString());
    }

    @Test
    public void pageLinksWithTheirOwnQueryReachTheSiteWhole() throws Exception {
        page.openExternalPage("TK1", "/Android/esp/Ayuda?tema=2&seccion=3");
        // The link's own query stays inside the url parameter, with nredirect=1 added after &
        // because a ? is already there.
        assertEquals("/Android/esp/Ayuda?tema=2&seccion=3&nredirect=1", next().getData().getQueryParameter("url"));
        page.ingresoApps("TK2", "Cuenta/Ingresos?importe=10&metodo=tarjeta", "1");
        Uri redirect = next().getData();
        assertEquals("/Cuenta/Ingresos?importe=10&metodo=tarjeta", redirect.getQueryParameter("redirectTo"));
        assertEquals("TK2", redirect.getQueryParameter("tk"));
    }

    @Test
    public void sessionExpiryWarningOkRenewsTheSession() throws Exception {
        // 2 in, 120 seconds out in EXTRA_SECONDS.
        page.preSessionExpires(2);
        Intent warning = next();
        assertEquals(AlertDialogCaducidadCookie.class.getName(), warning.getComponent().getClassName());
        assertEquals(120, warning.getIntExtra(AlertDialogCaducidadCookie.EXTRA_SECONDS, 0));
        // Delivering RESULT_OK to the activity makes it ask the page to renew the session.
        shadowOf(activity).receiveResult(warning, Activity.RESULT_OK, null);
        assertEquals("apiApp.renoveSession()", lastScript());
    }

    @Test
    public void sessionExpiryInBackgroundWarnsOnReturnAndCancelEndsTheSession() throws Exception {
        PrefsHelper.saveString(WebViewManager.userIdKey, "usuario1", ctx);
        // With the screen stopped the warning is held back instead of starting an activity.
        screen.pause().stop();
        page.preSessionExpires(2);
        assertEquals(null, next());

        screen.restart().resume();
        Intent warning = next();
        assertEquals(AlertDialogCaducidadCookie.class.getName(), warning.getComponent().getClassName());
        int seconds = warning.getIntExtra(AlertDialogCaducidadCookie.EXTRA_SECONDS, 0);
        // The time left counts down from the call, so the shown seconds are a little under 120 but
        // above 100.
        assertTrue(String.valueOf(seconds), seconds > 100 && seconds <= 120);
        shadowOf(activity).receiveResult(warning, Activity.RESULT_CANCELED, null);
        // Cancelling clears the saved user id on the app's side.
        assertEquals("", PrefsHelper.getString(WebViewManager.userIdKey, ctx));
    }

    @Test
    public void fileChooserHandsThePickedFileBackToThePage() throws Exception {
        // An array so the lambda can store the result.
        Uri[][] picked = new Uri[1][];
        shadowOf(WebViewManager.webView).getWebChromeClient()
                .onShowFileChooser(WebViewManager.webView, files -> picked[0] = files, null);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked photo reaches the callback as a one-element array.
        assertArrayEquals(new Uri[]{photo}, picked[0]);
    }

    @Test
    public void registrationRedirectAndBackToLoginOpenTheirScreens() throws Exception {
        // userEmp 2 is passed on as the string "2".
        page.redireccionRegistro("{\"userEmp\":2,\"cancelacionURL\":\"/cancel\",\"redireccionURL\":\"/Registro\"}");
        Intent notice = next();
        assertEquals(AvisoLoginUnico.class.getName(), notice.getComponent().getClassName());
        assertEquals("2", notice.getStringExtra("codEmpresa"));
        assertEquals("/Registro", notice.getStringExtra("redireccionURL"));

        page.volverAlLogin();
        Intent login = next();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen gets the current page as the host plus /Mobile/Inicio.
        assertEquals(host + "/Mobile/Inicio", login.getStringExtra("urlActual"));
    }
}
