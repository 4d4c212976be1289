/*
 * Lets the user pick a community from a spinner. The list comes from community.json in the app's
 * files directory; if it can't be read, CommunitiesLoader is created and the save button becomes a
 * retry button. Position 0 is always a placeholder, so a real community must be chosen before
 * saving. Choosing a different community either opens AvisoLoginUnico, or, coming from the
 * tutorial, writes the new id and host straight to preferences, optionally clearing the session
 * and reloading the menu, competitions and web view. The chosen and stored ids are kept in static
 * fields that other classes can read.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.ApiLevelUtils;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CommunitiesLoader;
import com.fensaren.kirolbet.managers.CompetitionsLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.managers.MenuLoader;
import com.fensaren.kirolbet.managers.NetworkHelper;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.managers.VersionTracker;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.preferences.LimpiarCacheActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ElegirComunidad extends android.support.v7.app.AppCompatActivity {

    /**
     * This is the preferences key whose value logoutIfLogged blanks.
     */
    public static String userIdKey = "userId";
    /**
     * savedCommunityId is loaded from "idComunidad" in loadPreferences and defaults to "0" when
     * nothing is stored.
     */
    public static String savedCommunityId;
    public static String selectedCommunityId;
    public static String selectedHost;

    /**
     * Entry 0 is the placeholder added by parseCommunities, and each later entry is one JSON
     * community. After de-duplication, entries line up with spinner positions.
     */
    ArrayList<CommunityItem> communities = new ArrayList<CommunityItem>();
    /**
     * This static field holds the latest instance of this activity.
     */
    private static Context appContext;

    private Spinner communitySpinner;
    private TextView enterButton;
    private ProgressBar loadingProgress;
    private View saveButton;

    private SharedPreferences preferences;
    private SharedPreferences.Editor prefsEditor;
    private Bitmap backgroundBitmap;
    private android.support.v7.app.ActionBar actionBar;
    private com.google.gson.JsonArray communityList;
    private boolean communitiesLoaded;
    private boolean readyToSelect;
    private String fromSettings;
    private String pendingHost;
    private String fromTutorial;
    private ElegirComunidad activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readIntentExtras();
        setContentView(R.layout.activity_elegir_comunidad);
        setBackground();

        appContext = this;
        activity = this;
        setupActionBar();
        readyToSelect = true;
        loadCommunities();
    }

    private void readIntentExtras() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            fromSettings = args.getString("desdeAjustes");
            fromTutorial = args.getString("desdeTutorial");
            // Defaults differ by case: an intent with extras but no "desdeAjustes" counts as
            // coming from settings ("true"), while an intent with no extras at all counts as
            // "false".
            if (fromSettings == null) fromSettings = "true";
            if (fromTutorial == null) fromTutorial = "false";
        } else {
            fromSettings = "false";
            fromTutorial = "false";
        }
    }

    private void setBackground() {
        ScrollView scrollView = (ScrollView) findViewById(R.id.login_form);
        // The background drawable is looked up by name at run time. The decoded bitmap is owned
        // here and recycled in onDestroy.
        int resID = getResources().getIdentifier("drawable/fondo", null, getPackageName());

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), resID);
        scrollView.setBackgroundDrawable(new

                BitmapDrawable(getResources(),backgroundBitmap)

        );
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled after the view hierarchy goes away with the activity, so nothing
        // draws it afterwards.
        backgroundBitmap.recycle();

    }

    public void loadCommunities() {
        String configValue = getString(R.string.config_comunidades_sin_descarga);
        loadingProgress = (ProgressBar) findViewById(R.id.cargandoComunidades);

        // The custom progress style is applied only above API 15.
        if (ApiLevelUtils.getApiLevel() > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            UiStyler.applyProgressStyle(activity, loadingProgress);
        }

        // Preferences must load first, because savedCommunityId drives selectCurrentCommunity and
        // the preferences object is handed to CommunitiesLoader.
        loadPreferences();
        // With config "0", the file is used only while it exists and "communities_cache" has not
        // expired. Any other value reads the file regardless of age. A missing file throws
        // FileNotFoundException, which is caught, so communitiesLoaded stays false and the
        // download path runs.
        if (configValue.equals("0")) {
            loadCommunitiesFromFile();
        } else {
            loadCommunitiesFromCache();
        }

        saveButton = findViewById(R.id.botonGuardarComunidad);
        enterButton = (TextView) findViewById(R.id.textoEntrar);
        FontHelper.applyTypeface(enterButton, this, getString(R.string.fuente_normal));
        communitySpinner = (Spinner) findViewById(R.id.spinnerComunidades);

        AppLog.log("hayComunidades", "" + communitiesLoaded);

        // communitiesLoaded is true only after a file was parsed during this call's load.
        if (communitiesLoaded) {
            populateSpinner();
        } else {
            // The loader is created and not kept. Until populateSpinner runs, the screen shows
            // progress, a retry label and no spinner.
            new CommunitiesLoader(appContext, activity, preferences);
            loadingProgress.setVisibility(View.VISIBLE);
            readyToSelect = false;
            enterButton.setText(getString(R.string.reintentarComunidad));
            communitySpinner.setVisibility(View.INVISIBLE);
            // Until populateSpinner swaps in the save listener, pressing the save button just
            // creates another CommunitiesLoader.
            setDownloadRetryListener();
        }
    }

    /**
     * Names are de-duplicated for display: a later entry with a name already listed is dropped
     * from communities too, so spinner positions stay indexes into communities for saving and
     * selectCurrentCommunity.
     */
    public void populateSpinner() {
        List<String> names = new ArrayList<String>();

        for (int i = 0; i < communities.size(); i++) {
            if (!names.contains(communities.get(i).getName())) {
                names.add(communities.get(i).getName());
            } else {
                // Decrementing i makes the loop look again at the element that shifted into place.
                // For example, [Sel, A, B, A] drops the second A at i=3, i drops to 2, the loop
                // moves on to 3 and ends with [Sel, A, B].
                communities.remove(i--);
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names);
        loadingProgress.setVisibility(View.GONE);
        communitySpinner.setVisibility(View.VISIBLE);
        communitySpinner.setAdapter(adapter);
        // Selection is set after the adapter, because setSelection needs the items to be present.
        selectCurrentCommunity();
        enterButton.setText(getString(R.string.btnGuardarComunidad));
        // This replaces the retry listener set while loading.
        setSaveListener();
    }

    private void setDownloadRetryListener() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CommunitiesLoader(appContext, activity, preferences);
            }
        });
    }

    private void setSaveListener() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSelection();
            }
        });
    }

    private void selectCurrentCommunity() {
        // The loop doesn't stop at a match, so when several entries share the stored id the last
        // one is selected. With no match, the spinner stays on the placeholder.
        for (int i = 0; i < communities.size(); i++) {
            if (communities.get(i).getId().equals(savedCommunityId)) {
                communitySpinner.setSelection(i, true);
            }
        }
    }

    private final String PREFS_NAME = "KJ_USER_PREFS";

    private void loadPreferences() {
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        savedCommunityId = preferences.getString("idComunidad", "0");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key is ignored unless the screen was opened from
        // settings.
        if (fromSettings.equals("true")) {
            finish();
        }
    }

    private void saveSelection() {

        // Position 0 is the placeholder, so saving needs a real community.
        if (hasValidSelection()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("haSeleccionadoComunidad", true);

            // Spinner positions index into communities directly, which relies on the
            // de-duplication in populateSpinner.
            selectedCommunityId = communities.get(communitySpinner.getSelectedItemPosition()).getId();
            selectedHost = communities.get(communitySpinner.getSelectedItemPosition()).getHost();

            // When nothing changes, the editor is never committed, so "haSeleccionadoComunidad" is
            // not written and this screen stays open.
            if (savedCommunityId.equals(selectedCommunityId) || selectedCommunityId == null) {
                //No hay cambio de comunidad, por lo que no hay que hacer nada.
            } else {
                // Outside the tutorial, the switch is handed to AvisoLoginUnico with the target
                // code, blank credentials and hacerLogin false. This method writes no new
                // community id to preferences in that case.
                if (!fromTutorial.equals("true")) {
                    // Abrimos el aviso de login
                    Intent avisoLogin = new Intent(appContext, AvisoLoginUnico.class);
                    avisoLogin.putExtra("user", "");
                    avisoLogin.putExtra("password", "");
                    avisoLogin.putExtra("codEmpresa", selectedCommunityId);
                    avisoLogin.putExtra("hacerLogin", false);
                    avisoLogin.putExtra("desdeAjustes", fromSettings.equals("true"));
                    startActivity(avisoLogin);
                } else {
                    // The old session and caches are cleared before the new community is stored.
                    if (fromSettings.equals("true")) {
                        clearSession();
                    }
                    pendingHost = selectedHost;

                    // The id and host are committed before the reloads below run.
                    editor.putString("idComunidad", selectedCommunityId);
                    editor.putString("hostComunidad", selectedHost);
                    editor.commit();

                    if (fromSettings.equals("true")) {
                        reloadMenu();
                        checkCompetitions();
                    }
                    if (fromSettings.equals("true")) {
                        reloadWeb();
                    }

                    AppLog.log("comunidad", "host=>" + PrefsHelper.getHost(appContext));
                    VersionTracker versionTracker = new VersionTracker(appContext, preferences);
                    versionTracker.sendPendingInfo();
                }
                // This commit stores "haSeleccionadoComunidad" in both branches of a community
                // change.
                editor.commit();
                // If the main screen has been launched, the menu is reloaded and the
                // notifications tutorial opens at host + linkIndex. This screen closes either way.
                if (ListadoNotificaciones.mainLaunched) {
                    reloadMenu();
                    Intent intent = new Intent(appContext, DialogTutorialNotificaciones.class);
                    String host = PrefsHelper.getHost(appContext);
                    intent.putExtra("URL_EXTRA",
                            host + getString(R.string.linkIndex));
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
            }
        } else {
            Toast.makeText(appContext, getString(R.string.toastSeleccionaComunidadValida), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * prefsEditor is created before resetAnnouncementTime stages a value in it, and it is
     * committed last, after every step has run.
     */
    private void clearSession() {
        prefsEditor = preferences.edit();
        logoutIfLogged();
        CacheManager.clearExpiredCaches(appContext);
        CacheManager.clearMarkers(appContext);
        resetAnnouncementTime();
        setLocaleAndMenuTitles();
        clearOldCache();
        prefsEditor.commit();
    }

    private void clearOldCache() {
    }

    private void checkCompetitions() {
        // Competitions are fetched only when an active network is connected and available, and
        // "Competiciones" has expired or a cache cleaning is due. mustClearCache is passed on to
        // the loader.
        NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(appContext);
        if (networkInfo != null) {
            boolean mustClearCache = CacheManager.isCleaningExpired(appContext);
            if (networkInfo.isConnected() && networkInfo.isAvailable()) {
                if (CacheManager.isCompetitionExpired("Competiciones", appContext) || mustClearCache) {
                    new CompetitionsLoader(appContext, mustClearCache);
                }
            }
        }
    }

    /**
     * The web view existing is taken as a sign that the main screen has been built. In that case
     * MainActivity.optionsMenu and FragmentSlidingMenuList.adapter are used without null checks.
     */
    private void logoutIfLogged() {
        if (WebViewManager.webView != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(userIdKey, "");
            editor.commit();
            FragmentSlidingMenuList.adapter.showLoginItem();
            MenuItem item = MainActivity.optionsMenu.findItem(R.id.login);
            item.setTitle(R.string.lateral_login);
            MainActivity.setLoggedInState(false);
            LoginManager.sessionId = null;
            // The user id is blanked, the login menu entry is restored, the logged-in state is
            // cleared, and the session id and session cookies are dropped.
            CookieManager.getInstance().removeSessionCookie();
        }
    }

    public void reloadWeb() {
        if (WebViewManager.webView != null) {
            loadHomePage();
        }
    }

    private void resetAnnouncementTime() {
        // The value is only staged here. clearSession's commit writes it.
        prefsEditor.putLong("noMostrarMensajeActuHasta", 0);
    }

    private void setLocaleAndMenuTitles() {
        // The language is reset to "es-es" with the "/esp/" path, and the side menu is flagged for
        // reload. Option titles are re-read from resources when the options menu exists.
        LocaleManager.setLanguage(appContext, "es-es", "/esp/");
        FragmentSlidingMenuList.menuReloadPending = true;
        if (MainActivity.optionsMenu != null) {
            MainActivity.optionsMenu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
            MainActivity.optionsMenu.findItem(R.id.salir).setTitle(R.string.salir);
            MainActivity.optionsMenu.findItem(R.id.menu).setTitle(R.string.menu);
            MainActivity.optionsMenu.findItem(R.id.notification).setTitle(R.string.notificaciones_opciones);
        }
    }

    private void reloadMenu() {
        new MenuLoader(appContext, preferences, false);
    }

    /**
     * Only the placeholder at position 0 counts as invalid.
     */
    private boolean hasValidSelection() {
        return communitySpinner.getSelectedItemPosition() != 0;
    }

    private void loadHomePage() {
        // The app cache is cleared before the home page loads. The page is the stored host plus
        // linkIndex, with its language segment replaced.
        LimpiarCacheActivity.clearAppCache(this);
        String linkIndex = getString(R.string.linkIndex);
        String linkReplaced = LocaleManager.replaceDefaultLanguage(linkIndex, appContext);
        WebViewManager.webView.loadUrl(PrefsHelper.getHost(appContext) + linkReplaced);
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.hide();
    }

    private void loadCommunitiesFromFile() {

        com.google.gson.Gson gson = new com.google.gson.Gson();

        try {
            if (communityFileExists(appContext) && !CacheManager.isKeyExpired("communities_cache", appContext)) {
                AppLog.log("infoFrag","cargar comunidades existe archivo");
                FileReader reader = new FileReader(appContext.getFilesDir()+"/community.json");
                communityList = gson.fromJson(reader, com.google.gson.JsonArray.class);
                reader.close();
                parseCommunities();
                communitiesLoaded = true;
            } else {
                AppLog.log("infoFrag","no existe el archivo, hay que descargarlo");
                if (communitySpinner != null) {
                    communitySpinner.setVisibility(View.INVISIBLE);
                }
                communitiesLoaded = false;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadCommunitiesFromCache() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        try {
            FileReader reader = new FileReader(appContext.getFilesDir()+"/community.json");
            communityList = gson.fromJson(reader, com.google.gson.JsonArray.class);
            reader.close();
            parseCommunities();
            communitiesLoaded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void parseCommunities() {
        communities.clear();
        // The placeholder has id "-1", so it never equals a stored community id taken from the
        // JSON.
        communities.add(new CommunityItem("-1",getString(R.string.tituloLabelSeleccionaComunidad), "hostSelecciona",false));
        for (int i = 0; i < communityList.size(); i++) {
            JsonObject obj = (JsonObject) communityList.get(i);
            String id = obj.get("Codigo").getAsString();
            String host = obj.get("URL").getAsString();
            // Each entry needs "Codigo", "URL" and an "Idioma" object keyed by the saved language
            // that holds "NombrePortal". A missing key makes the parse throw.
            String name = obj.getAsJsonObject("Idioma").getAsJsonObject(LocaleManager.getSavedLanguage(appContext)).get("NombrePortal").getAsString();
            communities.add(new CommunityItem(id, name, host,false));
        }
    }

    /**
     * This reports only whether the file exists. Expiry is checked separately in
     * loadCommunitiesFromFile.
     */
    public static boolean communityFileExists(Context context) {
        File archivoCache = new File(context.getFilesDir()+ "/community.json");
        AppLog.log("devuser","archivoCache : "+archivoCache.exists());
        return archivoCache.exists();
    }

}
