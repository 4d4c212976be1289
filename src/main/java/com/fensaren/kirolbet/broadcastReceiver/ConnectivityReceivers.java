/*
 * Creates BroadcastReceivers that react to network loss and recovery in the map, main, welcome and
 * login screens, all reading the boolean "noConnectivity" extra, where an absent extra means
 * connected. On recovery each one sends install or update info still pending for the current
 * community; the main receiver also syncs pending channel changes, reloads the index page and then
 * checks for a mandatory update. The map and main receivers coordinate through static flags
 * (MapView.markersLoaded, WebViewManager.pendingReload). Their loss branch sets the flag and their
 * recovery branch clears it, so recovery only acts after a recorded loss. getConnectivityFilter
 * supplies the filter they are meant to be registered with.
 */
package com.fensaren.kirolbet.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.OfflineHtmlBuilder;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.VersionChecker;
import com.fensaren.kirolbet.managers.VersionTracker;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.suscriptions.PendingChanges;
import com.fensaren.kirolbet.web.WebViewManager;

/**
 * Receivers de restablecimiento de conexion
 */

public class ConnectivityReceivers {

    /**
     * BroadcastReceiver sin conexión (Mapa)
     */
    public static BroadcastReceiver mapConnectivityReceiver(){
        // Each call returns a new receiver instance, so registering it and later unregistering
        // that same instance is up to the caller.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                /*
                 * Si se recupera la conexión tras haberla perdido, se reabre el mapa
                 */

                if (!intent.getBooleanExtra("noConnectivity", false) && MapView.markersLoaded) {
                    // Assumes MapView.instance is set; the running map is finished and a fresh one
                    // started, and FLAG_ACTIVITY_NEW_TASK is required because the receiver's
                    // context need not be an Activity.
                    MapView.instance.finish();
                    context.startActivity(new Intent(context, MapView.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Clearing the flag keeps a repeated connectivity broadcast from restarting
                    // the map again until another loss is seen.
                    MapView.markersLoaded =false;

                    /*
                     * Sincronizar info pendiente de instalación si corresponde
                     */
                    if(hasPendingInstall(context)){
                        syncPendingInstall(context);
                    }
                }
                else {
                    // On loss the user is warned with a long toast and the flag is armed so the
                    // next recovery reopens the map.
                    if (intent.getBooleanExtra("noConnectivity", false)) {
                        Toast.makeText(context, context.getString(R.string.perdida_conexion), Toast.LENGTH_LONG).show();
                        MapView.markersLoaded = true;
                    }
                }
            }
        };
    }

    /**
     * BroadcastReceiver sin conexión (Main Activity)
     */
    public static BroadcastReceiver mainConnectivityReceiver(final Context activity){

        return new BroadcastReceiver() {

            // Holds the most recently built offline HTML; it belongs to this receiver instance and
            // is only written in the loss branch.
            private String lastHtml;

            @Override
            public void onReceive(Context context, Intent intent) {

                AppLog.debug("sinconec", "onReceive");

                // pendingReload is set only after the offline page is shown below, so this
                // recovery work runs once per recorded loss and not on every connected broadcast.
                if (!intent.getBooleanExtra("noConnectivity", false) && WebViewManager.pendingReload) {
                    AppLog.debug("sinconec", "vuelve la conexion");
                    // Cleared before the work below, so even if a later step throws, the next
                    // connected broadcast will not repeat the recovery.
                    WebViewManager.pendingReload = false;

                    // Sincronizar canales pendientes
                    PendingChanges.syncPendingChanges(context);

                    // The index URL is the host stored in preferences plus the linkIndex string,
                    // passed through LocaleManager.replaceDefaultLanguage with the context.
                    String link = LocaleManager.replaceDefaultLanguage(PrefsHelper.getHost(context) + context.getString(R.string.linkIndex),context);

                    // If loading through the shared static WebView throws, it is reattached to
                    // MainActivity.currentActivity and the load is retried once; a second failure
                    // propagates out of onReceive.
                    try{
                        WebViewManager.webView.loadUrl(link);
                    }
                    catch (Exception e){
                        /*
                        * Si falla, se vuelve a asociar el WebView a la actividad y se reintenta
                        */
                        AppLog.debug("exception", "exception en connectionListener MAIN recuperada: "+e);
                        // Corregir
                        WebViewManager.INSTANCE.attach(MainActivity.currentActivity);
                        // Reintentar
                        WebViewManager.webView.loadUrl(link);
                    }

                    /*
                     * Sincronizar info pendiente de instalación si corresponde
                     */
                    if(hasPendingInstall(context)){
                        syncPendingInstall(context);
                    }

                    /*
                     * Check actualización obligatoria después de enviar la información
                     * de instalación
                     */
                    checkMandatoryUpdate(context);

                } else {
                    // Loss handling only runs once a page has been loaded before (lastPageUrl
                    // non-null), so a loss before the first page leaves whatever the WebView
                    // shows.
                    if (intent.getBooleanExtra("noConnectivity", false) && WebViewManager.lastPageUrl != null) {
                        AppLog.debug("sinconec", "perdida la conexion");
                        WebViewManager.hasNetworkError = false;
                        // Records the current URL in WebViewManager.lastFailedUrl, using the same
                        // reattach-and-retry pattern as the recovery branch.
                        try{
                            WebViewManager.lastFailedUrl = WebViewManager.webView.getUrl();
                        }
                        catch (Exception e){
                            /*
                             * Si falla, se vuelve a asociar el WebView a la actividad y se reintenta
                             */
                            AppLog.debug("exception", "exception en connectionListener MAIN perdida: "+e);
                            // Corregir
                            WebViewManager.INSTANCE.attach(MainActivity.currentActivity);
                            // Reintentar
                            WebViewManager.lastFailedUrl = WebViewManager.webView.getUrl();
                        }
                        WebViewManager.lastFailedUrl = WebViewManager.webView.getUrl();
                        /**
                         * Carga la página sin conectividad
                         */
                        AppLog.debug("sinconec", "data webView"+ WebViewManager.pendingUrl);

                        lastHtml = new OfflineHtmlBuilder(context).buildHtml();
                        WebViewManager.webView.loadDataWithBaseURL("file:///android_asset/", lastHtml, "text/html", "utf-8", null);
                        // Set last, so if building or loading the offline page throws, the flag
                        // stays false and the recovery branch will not reload.
                        WebViewManager.pendingReload = true;
                    }
                }
            }
        };
    }

    /**
     * BroadcastReceiver sin conexión (Welcome Activity)
     */
    public static BroadcastReceiver welcomeConnectivityReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.debug("trace", "onReceive welcome");
                // The welcome and login receivers have no gate flag: every broadcast without the
                // loss extra retries the sync, which only runs while hasPendingInstall reports
                // true.
                if (!intent.getBooleanExtra("noConnectivity", false)) {
                    /*
                     * Sincronizar info pendiente de instalación si corresponde
                     */
                    if(hasPendingInstall(context)){
                        syncPendingInstall(context);
                    }
                }
                else {
                    if (intent.getBooleanExtra("noConnectivity", false)) {
                        AppLog.debug("trace", "onReceive conexi\ufffdn perdida welcome");
                    }
                }
            }
        };
    }

    /**
     * BroadcastReceiver sin conexión (Login Activity)
     */
    public static BroadcastReceiver loginConnectivityReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppLog.debug("sinconec", "onReceive");

                if (!intent.getBooleanExtra("noConnectivity", false)) {
                    AppLog.debug("sinconec", "LOGIN recuperada la conexi\ufffdn");

                    /*
                     * Sincronizar info pendiente de instalación si corresponde
                     */
                    if(hasPendingInstall(context)){
                        syncPendingInstall(context);
                    }

                }
                else {
                    if (intent.getBooleanExtra("noConnectivity", false)) {
                        AppLog.debug("sinconec", "PERDIDA recuperada la conexi\ufffdn");
                    }
                }
            }
        };
    }

    // IntentFilter para registrar los Receivers
    public static IntentFilter getConnectivityFilter(){
        // Before Lollipop the system CONNECTIVITY_ACTION broadcast is matched; from Lollipop on
        // the filter matches a custom app action, so the receivers only fire when app code sends
        // that action with the same noConnectivity extra.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        else{
            return new IntentFilter("kirolbet.CONNECTIVITY_CHANGE");
        }
    }

    /**
     * ¿Hay información pendiente de instalación y no ha sido enviada?
     */
    private static boolean hasPendingInstall(Context ctx){
        // Keys are suffixed with the community id, so pending flags are kept per community; either
        // a pending install or a pending update counts, and missing keys read as false.
        SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
        String comunityId = PrefsHelper.getCommunityId(ctx);
        return prefs.getBoolean("infoInstalacionPendiente_"+comunityId, false) || prefs.getBoolean("infoActualizacionPendiente_"+comunityId, false);
    }

    /**
     * Si la actualización es obligatoria, se lanza la comprobación de versión
     */
    private static void checkMandatoryUpdate(Context ctx){
        SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
        // A missing key reads as false, so no version check is started unless the mandatory-update
        // mode was stored.
        Boolean updateRequired = prefs.getBoolean("modoActuObligatoria", false);

        if(updateRequired){
            new VersionChecker(ctx, prefs, null).check();
        }
    }

    /**
     * Envía la info de la instalación pendiente
     */
    private static void syncPendingInstall(Context ctx){
        SharedPreferences prefs = PrefsHelper.getPrefs(ctx);
        // Sends whatever VersionTracker has pending; callers only reach this after
        // hasPendingInstall returned true.
        new VersionTracker(ctx, prefs).sendPendingInfo();
    }
}
