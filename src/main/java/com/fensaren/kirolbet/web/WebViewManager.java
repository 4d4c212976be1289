/*
 * Hosts one shared WebView for the whole app, which survives across activities, and bridges it to
 * the native side. attach stores the activity, opens the subscription table and builds the WebView
 * once; later calls only move it to the new activity. The page clients react to page loads, errors
 * and file pickers, and the nested WebAppInterface receives calls from page script as
 * "ANDAPPINTERFACE". Both sides share the static fields here, such as the view, the activity,
 * preferences and the last URL, and also MainActivity's static state. attach must run before any
 * other member is used, because almost every path reads the static activity and preferences.
 */
package com.fensaren.kirolbet.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.betslips.ConversorModelosBoleto;
import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.bonuses.BonusCounter;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.AvisoLoginUnico;
import com.fensaren.kirolbet.main.ShareContent;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.ItemInfo;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.OfflineHtmlBuilder;
import com.fensaren.kirolbet.main.ShareHelper;
import com.fensaren.kirolbet.managers.BetslipQuery;
import com.fensaren.kirolbet.managers.BoletosUpdateTask;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.EventItem;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.EventInfoTask;
import com.fensaren.kirolbet.suscriptions.PendingChanges;
import com.fensaren.kirolbet.welcome.Welcome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holder: the constructor is private and every instance-level path goes through
 * INSTANCE, while most state is static so that callbacks and the script bridge can reach it
 * without a reference.
 */
@SuppressLint("JavascriptInterface")
public class WebViewManager {
    // ===== Singleton =====
    public static final WebViewManager INSTANCE = new WebViewManager();
    /**
     * The one WebView shared by every activity; it stays non-null after the first attach, so
     * setupWebView builds it only once.
     */
    public static WebView webView;
    public static String currentUrl;
    /**
     * URL of the last page that finished loading. openExternalPage and ingresoApps also overwrite
     * it, and volverAlLogin and openMap read cookies for it.
     */
    public static String lastPageUrl = null;
    public static String TAG = "WEB_VIEW_MANAGER";
    public static boolean hasNetworkError = false;
    /**
     * Set when a load or reload is skipped for lack of network, or when a page fails, so that a
     * later caller can retry.
     */
    public static boolean pendingReload;//para forzar la recarga pendiente
    public static String lastFailedUrl;
    public static String pendingUrl;
    public static boolean firstLoad = true;
    /**
     * Filled on the first setupWebView; the bridge methods write login and balance keys through
     * it.
     */
    static SharedPreferences preferences;
    public static Activity activity;

    private static SubscriptionTable subscriptionTable = null;
    public static String userIdKey = "userId";
    /**
     * Request code passed to startActivityForResult when the session-expiry dialog opens.
     */
    public static int expiresRequestCode = 3;
    private Activity hostActivity;

    // ===== Constructor privado para evitar crear instancias =====
    private WebViewManager() {
    }

    // ===== Métodos públicos =====

    // Adjuntar la Activity al WebView
    public void attach(Activity act) {
        // The static activity must be set before setupWebView, because the WebAppInterface created
        // there builds its service intent and context from it.
        activity = act;
        this.hostActivity = act;
        initSubscriptionTable();
        setupWebView();

    }

    /**
     * Builds and configures the WebView on the first call only; on later calls it detaches the
     * existing view from its old parent, because a view with a parent cannot be set as another
     * activity's content. Either way the activity ends up showing the view.
     */
    private void setupWebView() {

        if (webView == null) {
            preferences = PrefsHelper.getPrefs(activity);
            // WebView único
            webView = new WebView(hostActivity);
            // This plain chrome client is replaced by the file-chooser client set further down, so
            // the later assignment is the one in effect.
            webView.setWebChromeClient(new WebChromeClient());
            webView.setFocusableInTouchMode(true);
            webView.requestFocus();
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Exposes WebAppInterface to page script under the name "ANDAPPINTERFACE"; the methods
            // annotated @JavascriptInterface are the ones script can call.
            webView.addJavascriptInterface(new WebAppInterface(), "ANDAPPINTERFACE");
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundResource(R.drawable.fondo_login);
            // The page client keeps the native login state in step with the auth cookie on every
            // finished load, limits which URLs may navigate, and swaps in an offline page on
            // errors.
            webView.setWebViewClient(new WebViewClient() {

                @SuppressLint("NewApi")
                @Override
                public void onPageFinished(WebView view, String url) {

                    AppLog.debug("finish", "pageFinished: " + lastPageUrl);
                    try {

                        // Calls into the page's apiApp object; the bsLinesCount call makes the
                        // page report its line count back through WebAppInterface.bsLinesCount.
                        webView.loadUrl("javascript:window.apiApp.setApiHelperActive(2)");
                        webView.loadUrl("javascript:apiApp.bsLinesCount()");

                        lastPageUrl = url;
                        // Keeps the bridge's location in step with the finished page; getLocation
                        // may overwrite it later from script.
                        WebAppInterface.location = lastPageUrl;
                        AppLog.debug("cookie on PAGE FINISHED", "" + (CookieManager.getInstance().getCookie(PrefsHelper.getHost(hostActivity)) != null));

                        CookieSyncManager.createInstance(hostActivity).sync();
                        CookieManager.getInstance().setAcceptCookie(true);

                        if (url.contains("Sport/Search")) {
                            MainActivity.slidingMenu.onSearchPage();
                        }

                        if (Welcome.showLanding) {
                            PendingChanges.syncPendingChanges(activity);
                        }

                        AppLog.debug("ASPXAUTHCookie", "getCookie ASPXAUTH =>"
                                + (getCookieValue(PrefsHelper.getHost(hostActivity), ".ASPXAUTH") != null)
                                + " URL > " + PrefsHelper.getHost(hostActivity));

                        // A present auth cookie for the configured host counts as logged in, and
                        // its absence as logged out. The state is rewritten on every page finish,
                        // so a cookie lost while logged in flips the menu back to the login item.
                        if (getCookieValue(PrefsHelper.getHost(hostActivity), ".ASPXAUTH") != null) {

                            // Preference writes and menu updates are posted to the UI thread,
                            // because adapter and view changes must happen there.
                            hostActivity.runOnUiThread(new Runnable() {
                                @SuppressLint("NewApi")
                                public void run() {
                                    MainActivity.setLoggedInState(true);
                                    AppLog.debug("ASPXAUTHCookie", "getCookie ASPXAUTH => USUARIOLOGEADO");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(userIdKey, "000");
                                    editor.commit();
                                    FragmentSlidingMenuList.adapter.showAccountItem();
                                }
                            });
                        } else {
                            hostActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.setLoggedInState(false);
                                    AppLog.debug("ASPXAUTHCookie", "getCookie ASPXAUTH => USUARIODESLOGEADO");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(userIdKey, "");
                                    editor.commit();
                                    FragmentSlidingMenuList.adapter.showLoginItem();
                                }
                            });
                        }
                        if(AlertDialogLoading.instance!=null)
                            AlertDialogLoading.instance.finish();
                        if(AlertTransparentDialogLoading.instance!=null)
                            AlertTransparentDialogLoading.instance.finish();

                        AppLog.debug("loginUnico", "LoginModel webview");
                        // The pending login response is injected once: first as window.loginModel,
                        // then passed to apiApp.logByModel. It is cleared afterwards so later page
                        // loads do not log in again.
                        if (LoginManager.loginResponse != null) {
                            AppLog.debug("loginUnico", "LOGINMODEL ");
                            webView.loadUrl("javascript:window.loginModel = " + LoginManager.loginResponse);
                            AppLog.debug("loginUnico", "LOGINMODEL => Inyectado");

                            webView.loadUrl("javascript:apiApp.logByModel(" + LoginManager.loginResponse + "," + false + ")");
                            LoginManager.loginResponse = null;
                        }

                        currentUrl = webView.getUrl();

                    } catch (Exception ex) {
                        AppLog.debug("onPageFinished exception", "" + ex);
                    }

                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.contains("/Mobile") || url.contains("betradar") || url.contains("sportradar") || url.contains("AddLine")) {

                        return false; // deja que la WebView cargue la URL
                    } else {

                        webView.stopLoading();
                        return true;

                    }
                }

                // Syncs and enables cookies before each load, so the state logged here matches
                // what the request will carry.
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    CookieSyncManager.createInstance(hostActivity).sync();
                    CookieManager.getInstance().setAcceptCookie(true);

                    CookieManager cookieManager = CookieManager.getInstance();

                    AppLog.debug("cookie", "pageStarted: " + url);
                    AppLog.debug("cookie", "Antes de removesession pageStarted =>" + (cookieManager.getCookie(PrefsHelper.getHost(hostActivity)) != null));

                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);

                    AppLog.debug("sinconec", "onReceivedError");
                    hasNetworkError = true;


                    // Mostrar HTML local (pantalla sin conexión)
                    if (webView != null) {

                        OfflineHtmlBuilder offlineHtmlBuilder = new OfflineHtmlBuilder(hostActivity);
                        String offlineHtml = offlineHtmlBuilder.buildHtml();
                        webView.loadDataWithBaseURL(
                                "file:///android_asset/",
                                offlineHtml,
                                "text/html",
                                "utf-8",
                                null
                        );
                    }
                    AppLog.debug("sinconec", "cargado desde asset url=>" + lastPageUrl);
                    pendingReload=true;
                    lastFailedUrl = failingUrl;

                }
            });
            // Replaces the earlier chrome client so that page file inputs open a chooser offering
            // the camera and the image picker.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

                    // A callback left from an earlier chooser is answered with null first, because
                    // the WebView expects every file-chooser callback to receive a value before it
                    // can show another.
                    if (MainActivity.mUploadMessageArray != null) {
                        MainActivity.mUploadMessageArray.onReceiveValue(null);
                    }
                    MainActivity.mUploadMessageArray = filePathCallback;
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera option is offered only if some app can handle image capture and a
                    // target file can be created; if file creation fails the capture intent is
                    // dropped and only the picker remains.
                    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = createImageFile();
                            takePictureIntent.putExtra("PhotoPath", MainActivity.pendingUploadPath);
                        } catch (IOException ex) {
                            AppLog.error(TAG, "Unable to create Image File");
                        }
                        if (photoFile != null) {
                            // The path is kept in MainActivity, with a "file:" prefix, so the
                            // result handler can find the captured photo once the camera returns.
                            MainActivity.pendingUploadPath = "file:" + photoFile.getAbsolutePath();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        } else {
                            takePictureIntent = null;
                        }
                    }
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("image/*");
                    Intent[] intentArray;
                    if (takePictureIntent != null) {
                        intentArray = new Intent[]{takePictureIntent};
                    } else {
                        intentArray = new Intent[0];
                    }
                    // The chooser wraps the image picker as its main intent and adds the camera
                    // intent as an extra initial option. The result comes back to the activity
                    // under request code 1.
                    Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                    chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    activity.startActivityForResult(chooserIntent, 1);
                    return true;
                }

            });
        } else {
            // Si ya existe en otra Activity, removerlo
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
        }

        activity.setContentView(webView);
    }

    private void initSubscriptionTable() {

        if (subscriptionTable == null) {
            // Opened once and kept statically; onLogin depends on it being set, so attach must run
            // before any login callback.
            subscriptionTable = SubscriptionTable.getInstance(new Object[]{activity});
        }

    }

    // Comprobar si el usuario está en página MOBILE
    public static boolean isMobilePage() {
        // True when the WebView's current URL contains "Mobile", meaning the page's script app is
        // already loaded and can switch pages itself.
        return webView != null && webView.getUrl() != null && webView.getUrl().contains("Mobile");
    }

    // cargar url en el webview
    public static void loadPage(String url, Context ctx, Boolean forceLoad) {
        AppLog.debug("cookie", "cargarUrlEnWebView => " + url);
        // Read before the URL is changed, so the branch below reflects the page shown at call
        // time.
        boolean estaCargadoAndroid = WebViewManager.isMobilePage();
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        //se comprueba si es la versión lite
        if (MainActivity.isLiteVersion) {
            //se añade el parametro a la URL
            url = url.contains("?") ? url + "&isAppLite=true" : url + "?isAppLite=true";
        }

        //solo se carga la web si existe conexión a internet
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            if (!estaCargadoAndroid || forceLoad) {
                AppLog.debug("pantNegro", "cargarURL noEstaCargadoAndroid: " + url);
                String mobileUrl = url.replaceAll("/Android/esp", "/Mobile").replaceAll("/Android/eus", "/Mobile");
                webView.loadUrl(PrefsHelper.getHost(ctx) + mobileUrl);
            } else {
                // Removes every "/Mobile/" from the path, for example "/Mobile/Sport/Search"
                // becomes "Sport/Search", which is passed to apiApp.changePage.
                String pagePath = url.replaceAll("/Mobile/", "");
                AppLog.debug("pantNegro", "cargarURL estaCargadoAndroid" + pagePath);
                webView.loadUrl("javascript:apiApp.changePage('" + pagePath + "')");
            }
        } else {
            pendingReload = true;
        }
    }


    /**
     * Returns the value of the cookie whose text contains valueToGet, or null if the URL is null
     * or nothing matches. For the cookie "a=1; .ASPXAUTH=XYZ" and ".ASPXAUTH", splitting on ";"
     * finds " .ASPXAUTH=XYZ" and returns "XYZ". The match is by substring and the last match wins.
     * The value is the text between the first and any second "=".
     */
    public static String getCookieValue(String url, String valueToGet) {
        String ckStr = null;
        String ckValue = null;
        CookieManager cookieManager = CookieManager.getInstance();

        if (url != null)
            ckStr = cookieManager.getCookie(url);
        AppLog.debug("ASPXAUTHCookie", "getCookie => " + (ckStr != null));

        try {
            if (ckStr != null) {
                String[] cookies = ckStr.split("[;]");
                for (String cookie : cookies) {
                    if (cookie.contains(valueToGet))
                        ckValue = cookie.split("[=]")[1];
                }
            }
        } catch (Exception ex) {
            // A matching cookie with no "=" raises an index error here; it is only logged, and
            // whatever value was found before it is returned.
            AppLog.debug("getCookieException", "" + ex);
        }
        return ckValue;
    }


    /**
     * Reloads the current page: a Mobile page is reloaded through its script API, which keeps the
     * app page state, and any other page gets a full WebView reload. With no connection it only
     * sets pendingReload.
     */
    public static void reloadPage() {
        //solo se recarga la web si existe conexión a internet
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {

            if (WebViewManager.isMobilePage())
                WebViewManager.webView.loadUrl("javascript:apiApp.reloadPage()");
            else
                webView.reload();

        } else {
            pendingReload = true;

        }
    }


    /**
     * Creates an empty file in the public Pictures folder for the camera to write into. The name
     * is "JPEG_", a timestamp and "_", and createTempFile adds unique characters and ".jpg", so
     * repeated calls in the same second do not collide.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Receives calls from page script. Its methods run on a WebView background thread, so those
     * that touch views or start activities post their work through runOnUiThread. Many fields are
     * static so that state persists across calls and is visible to the outer class.
     */
    public static class WebAppInterface extends Activity {

        /**
         * Session-expiry flags: preSessionExpires sets them when a warning arrives, and in the
         * background branch a scheduled task clears pAdviceTimeOutFinish and inPreSessionExpires
         * again when the timeout ends.
         */
        public static boolean pAdviceTimeOutFinish = true, tamanoTextoCustom;
        public static boolean haPasadoPorPreSessionExpires = false;
        public static boolean inPreSessionExpires = false;
        public static boolean alertActivityLanzado = false;

        String bsLines;
        public static String location;
        private static Boolean subscribe;
        private static String token = "";
        static boolean connected;
        /**
         * Captured from the static activity when the interface is built. Many methods reassign it
         * from activity before use, so that it follows the latest attached activity.
         */
        Context context = activity;

        /**
         * Built at construction from the static activity, so the interface must be created after
         * attach has set it.
         */
        final Intent serviceIntent = new Intent(activity, ServicioSuscripciones.class);
        ServicioSuscripciones mService;
        private String subscriptionUrl = null;
        private String pendingData = null;
        private boolean waitingBind = false;
        private String extraParam;
        boolean mBound = false;
        public static ScheduledFuture scheduleFuture;

        /**
         * Binding callback for the subscription service. On connect it stores the service, marks
         * the bridge connected and, only when waitingBind is set, sends every queued notification
         * subscription and empties the queue.
         */
        public ServiceConnection mConnection = new ServiceConnection() {
            @Override
            @JavascriptInterface
            public void onServiceConnected(ComponentName className, IBinder service) {

                ServicioSuscripciones.LocalBinder binder = (ServicioSuscripciones.LocalBinder) service;
                mService = binder.getService();
                AppLog.debug("subs", "m Service =>onServiceConnected" + mService);
                connected = true;

                if (waitingBind && connected) {
                    for (EventItem i : MainActivity.pendingNotifications) {
                        boolean eventState = false;
                        if (i.isActive())
                            eventState = true;
                        // Active queued events are sent as state 1 and inactive ones as 0, the
                        // same encoding eventSubscription expects from script.
                        eventSubscription(i.getUrl(), eventState ? 1 : 0);
                    }
                    MainActivity.pendingNotifications.clear();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                connected = false;
            }
        };

        /**
         * Rereads the static activity into context, so the field follows the most recently
         * attached activity.
         */
        private Context refreshContext() {

            this.context = activity;
            return this.context;
        }

        // llamada desde javascript
        @SuppressLint("NewApi")
        @JavascriptInterface
        public void bsLinesCount(final String lines) {
            AppLog.debug("cookie", "bsLines: " + lines);
            bsLines = lines;
            context = activity;

            if (this.bsLines != null) {
                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    public void run() {

                        TextView tv = (TextView) MainActivity.optionsMenu.findItem(R.id.boletoMain).getActionView().findViewById(R.id.lineas_boleto);
                        tv.setText(lines);

                    }
                });
            }
        }

        // llamada desde javascript abrir links en externo
        @JavascriptInterface
        public void openPage(String url) {

            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(it);
        }

        // llamada desde javascript para notificaciones
        @JavascriptInterface
        public int eventSubscription(String url, int eventState) {

            subscribe = eventState == 1;
            subscriptionUrl = "/livescore/" + url + "/esp";
            int result = 0;

            if (url != null) {
                context = activity;
                new EventInfoTask(context).execute(new Competition(url, subscribe));
                result = subscribe ? 1 : 0;
            }

            return result;
        }


        // llamada desde javascript para crear puente binder
        @JavascriptInterface
        public void crearPuenteBinderDesdeMain() {

            // Binds only while not already connected; connected becomes true in onServiceConnected
            // and false on disconnect.
            if (!connected) {
                waitingBind = false;
                activity.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // llamada desde javascript
        @SuppressLint("NewApi")
        @JavascriptInterface
        public void usuarioLogeado(int logeado) {

            AppLog.debug("cookie", "usuarioLogeado => " + logeado);
            final int state = logeado;

            runOnUiThread(new Runnable() {
                public void run() {

                    if (state == 0) {// usuario no logeado

                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString(userIdKey, "");
                        editor.commit();

                        if (!Welcome.showLanding)
                            onLogOff();

                        MainActivity.setLoggedInState(false);

                    } else if (state == 1) {// usuario vuelve a estar logeado

                        MainActivity.setLoggedInState(true);

                    }
                    // Cleared after the check above, so only the first report while on the landing
                    // screen skips the logoff.
                    Welcome.showLanding = false;
                }
            });
        }

        // llamada desde javascript
        @SuppressLint("NewApi")
        @JavascriptInterface
        public void getLocation(String encodedLocation) {

            AppLog.debug("tipoSaldoLogin", "prueba " + encodedLocation);
            // Stored statically; onPageFinished overwrites it with each finished page URL.
            location = encodedLocation;
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void estaLogeado(int logeado) {

            final int state = logeado;
            runOnUiThread(new Runnable() {
                public void run() {

                    AppLog.debug("cookie", "estaLogeado");

                    if (state == 0) { // usuario no logeado

                        if (!Welcome.showLanding)
                            onLogOff();

                    }
                    Welcome.showLanding = false;
                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void onLogin(String balance, String userId) {

            AppLog.debug("cookie", "onLogin");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(userIdKey, userId);
            editor.commit();

            runOnUiThread(new Runnable() {
                public void run() {

                    FragmentSlidingMenuList.adapter.showAccountItem();
                    MainActivity.setLoggedInState(true);

                }
            });

            // A balance that is not a number throws here. The preference write and UI post above
            // have already happened by then.
            double saldo = Double.parseDouble(balance);

            context = refreshContext();

            if (saldo > 0) {

                subscriptionTable.openDatabase();
                subscriptionTable.saveUser(userId);
                subscriptionTable.closeDatabase();
            }
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void onLogOff() {

            AppLog.debug("login", "onLogOff");
            AppLog.debug("expires", "ON LOGOFF: ");

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(userIdKey, "");
            editor.putInt("bonosDisponibles", 0);
            editor.remove("");
            editor.commit();

            BetTotals.reset();

            runOnUiThread(new Runnable() {
                public void run() {

                    FragmentSlidingMenuList.adapter.showLoginItem();
                    MainActivity.setLoggedInState(false);
                    LoginManager.sessionId = null;
                    CookieManager cookieManager = CookieManager.getInstance();

                    AppLog.debug("ASPXAUTHCookie", "=> Remove Session Cookie LOGOFF");

                    cookieManager.removeSessionCookie(); //asi borramos cookie de usuario logeado

                    AppLog.debug("remove", "onLogOff");

                    if (!Welcome.showLanding) {
                        reloadPage();
                    }

                    AppLog.debug("expires", "ON LOGOFF: Usuario deslogueado");

                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public String getDeviceInfo() {
            // Returns the platform's per-device Settings.Secure.ANDROID_ID value to script.
            return android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void mostrarComunidades() {

            String visible = context.getString(R.string.config_comunidades);
            if (visible.equals("1")) {

                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i = new Intent(context, ElegirComunidad.class);
                        i.putExtra("desdeAjustes", "true");
                        context.startActivity(i);

                    }
                });
            }
        }

        @JavascriptInterface
        public void userDataSaldos(final String userName, final String balanceJson, int optionVal) {

            AppLog.debug("userData", balanceJson + " " + userName);

            runOnUiThread(new Runnable() {
                public void run() {

                    JSONObject jObj = new JSONObject();
                    JSONArray jArr = new JSONArray();

                    try {
                        jObj = new JSONObject(balanceJson);
                        if (jObj.has("InfoPromos")) {

                            jArr = jObj.optJSONArray("InfoPromos");

                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                    // Counts from the InfoPromos array, or from an empty array when that key is
                    // absent.
                    int numBonus = BonusCounter.countBonuses(jArr);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("usr", userName);
                    editor.putInt("bonosDisponibles", numBonus);
                    editor.commit();

                    // Balance fields are read only from a non-empty object; optDouble yields NaN
                    // for missing keys, and those NaN values reach BetTotals.
                    if (jObj.length() > 0) {

                        BetTotals.setDepositBalance(jObj.optDouble("SaldoDeposito"));
                        BetTotals.setWinningsBalance(jObj.optDouble("SaldoPremios"));

                        // The per-wallet bonus amounts live in a nested object, and are set only
                        // when that object exists.
                        JSONObject jsonObject = jObj.optJSONObject("CarterasSaldosBonos");

                        if (jsonObject != null) {

                            BetTotals.setBetBonus(jsonObject.optDouble("Apuesta"));
                            BetTotals.setCasinoBonus(jsonObject.optDouble("Casino"));
                            BetTotals.setSlotsBonus(jsonObject.optDouble("Slots"));

                        }
                    }

                    AppLog.debug("usuarioSaldo", "UserData");
                    MainActivity.updateUserBalance();
                }
            });
        }

        @JavascriptInterface
        public void openExternalPage(String userToken, String url) {

            lastPageUrl = url;
            token = userToken;
            runOnUiThread(new Runnable() {
                public void run() {

                    FragmentSlidingMenuList.openLink(lastPageUrl, activity, token);
                }
            });
        }

        @JavascriptInterface
        public void openCasinoGame(String url) {

            runOnUiThread(new Runnable() {
                public void run() {

                    Uri uri = Uri.parse(url);
                    if (uri == null) {
                        return ;
                    }

                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.intent.setData(uri);
                    customTabsIntent.intent.putExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, context.getResources().getColor(R.color.color_barra_casino));
                    customTabsIntent.intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", false);

                    // abrir con Chrome si está disponible
                    List<ResolveInfo> resolvedActivityList = context.getPackageManager().queryIntentActivities(customTabsIntent.intent, PackageManager.MATCH_DEFAULT_ONLY);

                    for (ResolveInfo info : resolvedActivityList) {
                        if (TextUtils.equals(info.activityInfo.packageName, "com.android.chrome")) {
                            customTabsIntent.intent.setPackage("com.android.chrome");
                        }
                    }

                    customTabsIntent.launchUrl(activity, uri);
                }
            });
        }

        @JavascriptInterface
        public void ingresoApps(String userToken, String url, String extParam) {

            lastPageUrl = url;
            token = userToken;
            extraParam = extParam;
            AppLog.debug("ingresoApps", "token=>" + (token != null && !token.isEmpty()));
            AppLog.debug("ingresoApps", "url=>" + lastPageUrl);
            runOnUiThread(new Runnable() {
                public void run() {
                    FragmentSlidingMenuList.openRedirectLink(lastPageUrl, activity, token, extraParam);

                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void volverAlLogin() {

            runOnUiThread(new Runnable() {
                public void run() {
                    String value = getCookieValue(lastPageUrl, "ASP.NET_SessionId");

                    if (context == null)
                        context = activity;

                    Intent i = new Intent(context, LoginActivity.class);
                    i.putExtra("COOKIE_SESSION", value);
                    i.putExtra("urlActual", webView.getUrl());
                    context.startActivity(i);
                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void openMap() {

            runOnUiThread(new Runnable() {
                public void run() {
                    getCookieValue(lastPageUrl, "ASP.NET_SessionId");
                    if (context == null)
                        context = activity;

                    Intent i = new Intent(context, MapView.class);
                    context.startActivity(i);
                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void openMail(final String mail) {

            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    context.startActivity(intent);
                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void openWhatsApp(final String number) {

            runOnUiThread(new Runnable() {
                public void run() {

                    String numberWithPrefix = "+34" + number;

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    intent.putExtra("jid", PhoneNumberUtils.stripSeparators(numberWithPrefix) + "@s.whatsapp.net");
                    context.startActivity(intent);

                }
            });
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void openScanner() {

            runOnUiThread(new Runnable() {
                public void run() {
                    if (context == null)
                        context = activity;

                    MainActivity.requestCameraScan(activity);
                }
            });
        }

        @JavascriptInterface
        public void onError(final String host) {

            AppLog.debug("WebViewManager_web_view_onError", "" + host);
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void preSessionExpires(final double timeoutM) {

            AppLog.debug("expires", "preSessionExpires: " + timeoutM);
            inPreSessionExpires = true;

            pAdviceTimeOutFinish = false;

            final int timeoutSegundos = (int) (timeoutM * 60);
            alertActivityLanzado = false;
            haPasadoPorPreSessionExpires = true;

            if (!MainActivity.inBackground) {

                AppLog.debug("expires", "preSessionExpires NO EN SEGUNDO PLANO: " + timeoutM);
                alertActivityLanzado = true;
                MainActivity.cookieAlertShown = true;
                Intent intent = new Intent(activity, AlertDialogCaducidadCookie.class);
                intent.putExtra(AlertDialogCaducidadCookie.EXTRA_SECONDS, timeoutSegundos);
                activity.startActivityForResult(intent, expiresRequestCode);

            } else {

                AppLog.debug("expires", "preSessionExpires EN SEGUNDO PLANO: " + timeoutM);

                // A new single-thread scheduler is created for each background warning;
                // scheduleFuture keeps the latest task.
                ScheduledExecutorService execService = Executors.newScheduledThreadPool(1);
                scheduleFuture = execService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        pAdviceTimeOutFinish = true;
                        inPreSessionExpires = false;
                        MainActivity.cookieAlertShown = false;
                    }

                }, timeoutSegundos, TimeUnit.SECONDS);

            }
        }

        @JavascriptInterface
        private void resetearWebViewParaNuevaInstancia() {

            webView.loadUrl("about:blank");
            webView = null;
        }

        @JavascriptInterface
        public String subscriptionHg() {

            String json = "";
            String caducidadSubscriptionHg = "caducidadSubscriptionHg";

            if (context == null && activity != null)
                context = activity;

            if (CacheManager.isKeyExpired(caducidadSubscriptionHg, context)) {

                AppLog.debug("suscriptionHg", "caducado");
                json = SubscriptionManager.collectSubscribedChannels(context);

            } else {

                AppLog.debug("suscriptionHg", "no caducado");
                json = CacheManager.getCachedSubscription(context);
            }

            return json;
        }

        @JavascriptInterface
        public String syncBoletos() {

            if (context == null && activity != null)
                context = activity;
            JsonArray boletos = GestorDeBoletos.obtenerTodosLosBoletosJson(context);

            AppLog.debug("SYNCBOLETOS =>         ", boletos.toString());
            return boletos.toString();
        }

        @JavascriptInterface
        public void deleteBoletos(String[] ids) {

            if (context == null && activity != null)
                context = activity;

            if (ids != null && ids.length > 0) {

                List<String> quotedIds = new ArrayList<>();
                for (String id : ids) {
                    quotedIds.add("'" + id + "'");
                }

                String formattedIds = TextUtils.join(", ", quotedIds);
                GestorDeBoletos.eliminarBoletosDB(context, formattedIds, false);

            }
        }

        @JavascriptInterface
        public void cobrarBoleto(String idBoleto) {

            AppLog.debug("cobrarBoleto", "" + idBoleto);

            if (idBoleto != null && !idBoleto.isEmpty()) {

                ArrayList<String> idBoletoList = new ArrayList<String>();
                idBoletoList.add(idBoleto);
                boolean multiples = false;
                new BetslipQuery(activity, idBoletoList, true, multiples);

            }
        }

        @JavascriptInterface
        public void eventsSubscription(String jEventsArr, int eventState) {

            try {

                JSONArray jArr = new JSONArray(jEventsArr);

                if (jArr.length() > 0) {

                    if (context == null && activity != null)
                        context = activity;

                    subscribe = eventState == 1;

                    for (int i = 0; i < jArr.length(); i++) {

                        String id = jArr.getString(i);
                        subscriptionUrl = "/livescore/" + id + "/esp";
                        new EventInfoTask(context).execute(new Competition(id, subscribe));
                    }

                }

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void updateBoletos(String boletos) {

            if (context == null && activity != null)
                context = activity;

            AppLog.debug("updateBoletos", "" + boletos);

            JSONArray bList;

            try {
                bList = new JSONArray(boletos);
                int length = bList.length();

                if (length > 0) {

                    if (length == 1) {

                        JSONObject boleto = bList.getJSONObject(0);

                        if (boleto.has("RdoConsultaBoleto")) {
                            JSONObject convertido = ConversorModelosBoleto.prepararBoletoParaGuardarComoNuevoModelo(boleto);
                            bList.put(0, convertido);
                        }
                    }

                    Boolean multiples = false;
                    new BoletosUpdateTask(context, bList, multiples, 2)
                            .execute(new URL[0]);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public void shareBetSlip(final String bData) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareContent data = ShareHelper.parseNotification(bData);

                    if (data != null) {

                        if (data.getType().equals("0")) {

                            //Intent para twitter
                            ShareHelper.shareOnTwitter(data, context);

                        } else if (data.getType().equals("1")) {

                            //Intent para facebook
                            ShareHelper.shareOnFacebook(data, context);

                        } else if (data.getType().equals("2")) {

                            //Intent para whatsapp
                            ShareHelper.shareOnWhatsapp(data, context);

                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void redireccionRegistro(final String redir) {

            runOnUiThread(new Runnable() {
                public void run() {

                    AppLog.debug("redir", "" + redir);
                    ItemInfo itemInfo = parseRedirect(redir);

                    Intent intent = new Intent(context, AvisoLoginUnico.class);
                    intent.putExtra("codEmpresa", itemInfo.getId());
                    intent.putExtra("cancelacionURL", itemInfo.getTitle());
                    intent.putExtra("redireccionURL", itemInfo.getUrl());
                    intent.putExtra("desdeRegistro", true);
                    intent.putExtra("hacerLogin", false);
                    context.startActivity(intent);
                }
            });
        }

        @JavascriptInterface
        public void saveFile(byte[] data, String filename) {

            AppLog.debug("SaveFile", "Guardando archivo");
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadsDir, filename + ".pdf");
            int number = 1;

            while (file.exists()) {
                file = new File(downloadsDir, filename + "(" + number + ").pdf");
                number++;
            }

            FileOutputStream fos;

            try {
                // Stops before writing when the resolved file is not directly under the downloads
                // folder, for example a name containing "../".
                if (!isInsideFolder(downloadsDir, file)) {
                    AppLog.debug("SaveFile", "Nombre de archivo no valido");
                    return;
                }

                file.createNewFile();

                fos = new FileOutputStream(file, false);
                fos.write(data);
                fos.flush();
                fos.close();

                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.addCompletedDownload(file.getName(), file.getName(),
                        true, "application/pdf", file.getAbsolutePath(), file.length(), true);

                // The file is shared through the app's ".provider" authority with read permission
                // granted, so the viewer can open it.
                Uri path = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                Intent pdfOpenintent = new Intent(Intent.ACTION_VIEW);
                pdfOpenintent.setDataAndType(path, "application/pdf");
                pdfOpenintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                AppLog.debug("SaveFile", "Guardando archivo2");
                context.startActivity(pdfOpenintent);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Compares canonical paths, so "." and ".." are resolved first; the separator after the
         * base stops a sibling folder whose name starts with the base name from matching.
         */
        private static boolean isInsideFolder(File base, File file) throws IOException {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        }

        /**
         * Builds an ItemInfo from redirect JSON: userEmp becomes the id and must be a JSON
         * integer, and the two URLs become title and url. A JSON error leaves the later fields
         * unset.
         */
        protected ItemInfo parseRedirect(String redir) {

            ItemInfo itemInfo = new ItemInfo();

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(redir);
                itemInfo.setId((int) jsonObject.get("userEmp"));
                itemInfo.setTitle((String) jsonObject.get("cancelacionURL"));
                itemInfo.setUrl((String) jsonObject.get("redireccionURL"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return itemInfo;
        }


        /**
         * Encodes text as UTF-8 form data, so spaces become "+". UTF-8 is always supported on
         * Java, so the rethrow wraps only an unexpected failure.
         */
        public static String urlEncode(String text) {

            String encoded = null;

            try {
                encoded = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("URLEncoder.encode() failed for " + text);
            }

            return encoded;
        }
    }

}
