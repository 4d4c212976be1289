/*
 * Moves the app to another community: it finds the community's host in the cached community.json,
 * drops any logged-in session, clears caches and markers, saves the new id and host, then reloads
 * the menu, competitions and web view. Optionally it logs in with the given credentials or loads a
 * registration URL, and finally moves the commercial push subscription from the old community's
 * channel to the new one. switchCommunity must run first, since it sets prefs, the shared editor
 * and previousChannel, which the helpers use.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.CommunityItem;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.preferences.LimpiarCacheActivity;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.util.ArrayList;

public class CommunitySwitcher {

    // ── Constantes ──────────────────────────────────────────────────────────────
    public static String userIdKey = "userId";

    // ── Campos ───────────────────────────────────────────────────────────────────
    private SharedPreferences prefs;
    /**
     * Opened in switchCommunity; resetUpdateMessageTimer stages a value on it that
     * saveCommunityPrefs commits.
     */
    private SharedPreferences.Editor editor;
    /**
     * Community id read before this switch saves the new one, used to unsubscribe its commercial
     * channel; an empty string skips that step.
     */
    private String previousChannel;
    /**
     * Appended to by findHostInCommunities with the entries scanned up to and including the match.
     */
    ArrayList<CommunityItem> communities = new ArrayList<>();
    private Context context;
    private Activity activity;
    private String communityId;
    private String host;
    private String loginUser;
    private String loginPassword;
    private boolean doLogin;
    private boolean fromRegistration;
    private String url;
    private boolean showWelcome;

    // ── Constructor ──────────────────────────────────────────────────────────────

    public CommunitySwitcher(String communityId, String loginUser, String loginPassword,
                             Context context, Activity activity, boolean doLogin,
                             boolean fromRegistration, String url, boolean showWelcome) {
        this.communityId = communityId;
        this.loginUser = loginUser;
        this.loginPassword = loginPassword;
        this.context = context;
        this.activity = activity;
        this.doLogin = doLogin;
        this.fromRegistration = fromRegistration;
        this.url = url;
        this.showWelcome = showWelcome;
    }

    // ── API pública ──────────────────────────────────────────────────────────────

    public void switchCommunity() {
        // Order matters: prefs and previousChannel are read before saveCommunityPrefs writes the
        // new community, the session is cleared before anything reloads, and the web view reload
        // runs before the optional login or registration URL load.
        AppLog.log("estaLogeadoONLOGIN", "" + SessionChecker.isLoggedIn(context));
        AppLog.log("cambioComunidad", "HacerLogin => " + doLogin);
        AppLog.log("cambioComunidad", "desdeRegistro => " + fromRegistration);
        AppLog.log("cambioComunidad", "");

        host = resolveHostFromCache(communityId);
        prefs = PrefsHelper.getPrefs(context);
        previousChannel = PrefsHelper.getCommunityId(context);
        editor = prefs.edit();

        clearSessionOnStart();
        CacheManager.clearExpiredCaches(context);
        CacheManager.clearMarkers(context);
        resetUpdateMessageTimer();
        applyMenuTitles();
        saveCommunityPrefs();
        loadMenu();
        startCompetitionsSync();
        reloadWebView();
        new VersionTracker(context, prefs).sendPendingInfo();

        if (doLogin) {
            new LoginManager(context, activity, false, loginUser, loginPassword, true);
        }
        if (fromRegistration) {
            // The registration flow loads its URL here instead of the index page, because
            // reloadWebView does nothing when fromRegistration is set.
            WebViewManager.webView.loadUrl(url);
        }
        if ("juegging".contains("lite") && showWelcome) {
            context.startActivity(new Intent(context, Welcome.class));
            String indexLink = context.getString(R.string.linkIndex);
            new TokenLoader(context, prefs, indexLink);
        }

        subscribeCommercialChannels();

        editor.commit();
    }

    // ── Métodos auxiliares ───────────────────────────────────────────────────────

    private void subscribeCommercialChannels() {
        SubscriptionManager subscriptionManager = new SubscriptionManager(context);
        ArrayList<String> channels = new ArrayList<>();
        if (!previousChannel.equals("")) {
            channels.add("comerciales-" + previousChannel);
            subscriptionManager.sendChannelsRequest(channels,
                    context.getString(R.string.host_temporal_GCM) +
                            context.getString(R.string.link_desuscribir_de_canal_GCM), false, false);
            // Reuses the list so the subscribe request carries only the new channel.
            channels.clear();
        }
        channels.add("comerciales-" + communityId);
        subscriptionManager.sendChannelsRequest(channels,
                context.getString(R.string.host_temporal_GCM) +
                        context.getString(R.string.link_suscribir_a_canal_GCM), false, false);
    }

    /**
     * The first commit persists what was already staged on the shared editor, such as the reset
     * update-message time, before the id, host and selection flag are written and committed.
     */
    private void saveCommunityPrefs() {
        editor.commit();
        editor.putString("idComunidad", communityId);
        editor.putString("hostComunidad", host);
        editor.putBoolean("haSeleccionadoComunidad", true);
        editor.commit();
    }

    /**
     * Returns the URL of the matching cached community, or the hostNacional resource when
     * community.json does not exist.
     */
    private String resolveHostFromCache(String code) {
        Gson gson = new Gson();
        JsonArray arr = null;
        if (hasCommunityCache()) {
            AppLog.log("infoFrag", "cargar comunidades existe archivo");
            try {
                FileReader reader = new FileReader(context.getFilesDir() + "/community.json");
                arr = gson.fromJson(reader, JsonArray.class);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return findHostInCommunities(arr, code);
        }
        return context.getString(R.string.hostNacional);
    }

    /**
     * Scans entries in order, recording each as a CommunityItem with its portal name in the saved
     * language, and returns the first URL whose Codigo equals code, else hostNacional. E.g. codes
     * 01, 02 with code 02 adds both and returns 02's URL.
     */
    private String findHostInCommunities(JsonArray arr, String code) {
        for (int idx = 0; idx < arr.size(); idx++) {
            JsonObject obj = (JsonObject) arr.get(idx);
            String objCode = obj.get("Codigo").getAsString();
            String objUrl = obj.get("URL").getAsString();
            String portalName = obj.getAsJsonObject("Idioma")
                    .getAsJsonObject(LocaleManager.getSavedLanguage(context))
                    .get("NombrePortal").getAsString();
            communities.add(new CommunityItem(objCode, portalName, objUrl, false));
            if (objCode.equals(code)) {
                return objUrl;
            }
        }
        return context.getString(R.string.hostNacional);
    }

    public boolean hasCommunityCache() {
        File archivoCache = new File(context.getFilesDir() + "/community.json");
        AppLog.log("dev", "archivoCache : " + archivoCache.exists());
        return archivoCache.exists();
    }

    private void loadMenu() {
        new MenuLoader(context, prefs, false);
    }

    /**
     * Runs only when a web view exists and this is not the registration flow. It clears the app
     * cache, passes the saved language to the page's apiApp.changeLanguage, then loads the host
     * plus the index link with its default language replaced, and shows a loading screen.
     */
    public void reloadWebView() {
        if (WebViewManager.webView != null && !fromRegistration) {
            AppLog.log("cambioComunidad", "limpiarCacheWebView");
            clearWebCache();
            String finalLink = LocaleManager.replaceDefaultLanguage(
                    context.getString(R.string.linkIndex), context);
            WebViewManager.webView.loadUrl(
                    "javascript:apiApp.changeLanguage('','"
                            + LocaleManager.getSavedLanguage(context) + "')");
            WebViewManager.webView.loadUrl(PrefsHelper.getHost(context) + finalLink);
            launchLoadingDialog();
        }
    }

    /**
     * Starts the AlertDialogLoading activity from a new thread.
     */
    private void launchLoadingDialog() {
        new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(context, AlertDialogLoading.class);
                context.startActivity(intent);
            }
        }.start();
    }

    /**
     * Loads competitions only with an active, connected and available network and an expired
     * "Competiciones" cache; the loader is told whether expired caches are being cleaned.
     */
    private void startCompetitionsSync() {
        NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(context);
        if (networkInfo != null) {
            boolean cleaningCache = CacheManager.isCleaningExpired(context);
            if (networkInfo.isConnected() && networkInfo.isAvailable()
                    && CacheManager.isCompetitionExpired("Competiciones", context)) {
                new CompetitionsLoader(context, cleaningCache);
            }
        }
    }

    private void resetUpdateMessageTimer() {
        // Only staged here; saveCommunityPrefs commits it.
        editor.putLong("noMostrarMensajeActuHasta", 0L);
    }

    private void clearWebCache() {
        LimpiarCacheActivity.clearAppCache(context);
    }

    /**
     * Sets the language to es-es with path /esp/, flags the sliding menu for reload, and, when the
     * options menu has been created, sets its five item titles from string resources.
     */
    private void applyMenuTitles() {
        LocaleManager.setLanguage(context, "es-es", "/esp/");
        FragmentSlidingMenuList.menuReloadPending = true;
        if (MainActivity.optionsMenu != null) {
            MainActivity.optionsMenu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
            MainActivity.optionsMenu.findItem(R.id.salir).setTitle(R.string.salir);
            MainActivity.optionsMenu.findItem(R.id.notification).setTitle(R.string.notificaciones_opciones);
            MainActivity.optionsMenu.findItem(R.id.camera).setTitle(R.string.escanearBoleto);
            MainActivity.optionsMenu.findItem(R.id.map).setTitle(R.string.mapas);
        }
    }

    /**
     * When a user id is stored, logs out locally: shows the login menu item, marks the app logged
     * out, blanks the id with its own editor and an immediate commit, drops the session id and
     * removes session cookies.
     */
    private void clearSessionOnStart() {
        if (!prefs.getString(userIdKey, "").equals("")) {
            if (!"juegging".contains("lite")) {
                FragmentSlidingMenuList.adapter.showLoginItem();
                MainActivity.setLoggedInState(false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(userIdKey, "");
                editor.commit();
                LoginManager.sessionId = null;
                CookieManager.getInstance().removeSessionCookie();
            } else {
                new LogoffManager(context);
            }
        }
    }
}
