/*
 * Runs the app's landing screen. On creation it reads the KJ_USER_PREFS preferences and
 * string-resource configuration flags, then decides whether to show the intro tour, the corporate
 * screen or a deep-linked page in MainActivity, and otherwise builds the landing image slider and
 * shortcut buttons. Each shortcut gets a touch handler that opens a URL in MainActivity, opens the
 * scanner after a camera permission check, or opens the map. Much state is static (context,
 * preferences, options menu, login flags), and the public static helpers updateLoginIcon,
 * openWebSession, clearLoginState, isTutorialDone and saveVersion read it, so they work only after
 * onCreate has set appContext and userPrefs. Tutorial completion, community selection, the stored
 * app version, login state and the image cache expiry are all read from those preferences and
 * decide which loaders run.
 */
package com.fensaren.kirolbet.welcome;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.betslips.ServicioLimpiezaBoletos24h;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.fonts.CustomTypefaceSpan;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.MenuDataCache;
import com.fensaren.kirolbet.main.PantallaCorporativa;
import com.fensaren.kirolbet.managers.ApiLevelUtils;
import com.fensaren.kirolbet.managers.BoletosCleanupTask;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CommunitiesLoader;
import com.fensaren.kirolbet.managers.DynamicImageManager;
import com.fensaren.kirolbet.managers.HomeSlider;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.managers.LoginStatusChecker;
import com.fensaren.kirolbet.managers.LogoffManager;
import com.fensaren.kirolbet.managers.MenuLoader;
import com.fensaren.kirolbet.managers.PermissionHelper;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SessionChecker;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.managers.TokenLoader;
import com.fensaren.kirolbet.managers.VersionChecker;
import com.fensaren.kirolbet.managers.VersionTracker;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.EventItem;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.preferences.MyFragmentPreferenceActivity;
import com.fensaren.kirolbet.tour.IntroTour;
import com.fensaren.kirolbet.tour.TutorialDialog;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class Welcome extends AppCompatActivity  {

    // Variables utilizadas para la aplicación
    private Button liveButton;
    /**
     * Each shortcut is a Button paired with a TextView label. The setup methods fill the label
     * through setSpannedText and attach the touch handler to the button.
     */
    private TextView liveText;
    private TextView footballText;
    private Button ticketReaderButton;
    private TextView ticketReaderText;
    private Button localesButton;
    private TextView localesText;
    private TextView sportsText;
    private Button footballButton;

    Button sportsButton = null;
    Button registerButton = null;

    private BroadcastReceiver connectionReceiver;

    /**
     * The shared KJ_USER_PREFS preferences, assigned in initPrefs and again in isTutorialDone.
     * Static members such as isLoggedIn and saveVersion read it, so it is null until one of those
     * assignments has run.
     */
    static SharedPreferences userPrefs;

    public static String androidId;

    /**
     * Set to this activity at the very start of onCreate. The static helpers and several listeners
     * use it for resources, preferences and starting activities.
     */
    public static Context appContext;

    public static String serverUrl;

    private boolean tutorialHecho;
    private boolean kirolPocket;
    /**
     * Boxed Boolean from hasSelectedCommunity. It is forced to true when communities are disabled,
     * so the landing, menu and alert branches run without a chosen community.
     */
    private Boolean haSeleccionadoComunidad;

    /**
     * Deep-link extras read by readIntentExtras. A non-null parseUrl triggers openMainActivity,
     * which forwards all three values.
     */
    private String parseUrl;
    private String idEvento;
    private String comentario;

    private String desdeCorporativa;

    private Object communityId;

    /**
     * Subscription paths collected by showAlerts: active events go to listAltas, the rest to
     * listBajas. Both are sent in one syncChannels call. They belong to the instance and are only
     * ever appended to.
     */
    private ArrayList<String> listAltas = new ArrayList<String>();
    private ArrayList<String> listBajas = new ArrayList<String>();

    private android.support.v7.app.ActionBar actionBar;

    /**
     * Preferences key under which saveVersion stores the installed versionName. checkVersionChange
     * compares the current version against it.
     */
    private static final String VERSION_APP_SERVIDOR = "VersionAppPreferences";

    public static int apiLevel;

    private boolean comunidades;

    /**
     * Set in onCreateOptionsMenu. updateLoginIcon and clearLoginState change its login icon and
     * logoff visibility.
     */
    public static Menu optionsMenu;

    Uri downloadUri;



    private static String versionAppActual;
    /**
     * Replaced in onCreate by parsing the version_app_servidor_defecto string resource. A
     * non-numeric resource makes Float.parseFloat throw NumberFormatException.
     */
    static Float versionAppServidor=0f;

    private static boolean desdeLogin;

    /**
     * Window in milliseconds: 10800000 = 3 × 60 × 60 × 1000, so an event's subscription is still
     * synced until three hours after its start.
     */
    private long maxDifHoras = 10800000;

    /**
     * True between onStart and onStop.
     */
    public static boolean isVisible;

    /**
     * Read from usuarioLogeadoAlgunaVez before setupButtons runs. 0 selects the register shortcut;
     * any other value selects the upcoming-live shortcut.
     */
    private int everLoggedIn = 0;

    public static boolean hasSession = false;

    /**
     * Fixed at construction by a substring test on a literal. Every lite/full branch below depends
     * on it: the bottom bar, image click, touch actions, version check, background sync and
     * scanner URL.
     */
    public boolean isLite = "juegging".contains("lite");

    private AlertDialog alTour;

    /**
     * Touch action codes. mapAction passes 0, 1 and 2 through to these and sends any other code to
     * actionDefault.
     */
    private final int actionDefault = 0;

    private final int actionScanner = 1;

    private final int actionMap = 2;

    public static boolean showLanding = true;

    // Bottom bar
    private LinearLayout barraInferior;
    /**
     * Bottom bar buttons, looked up only in the lite branch of setupInfoBar. In the full build
     * they stay null and the bar is hidden.
     */
    private ImageButton escaner;
    private ImageButton mapa;
    private ImageButton notificaciones;
    private ImageButton ajustes;


    /**
     * Order matters here. appContext must be set before loadAndroidId and initPrefs, and userPrefs
     * before checkVersionChange. setContentView must come before setupInfoBar and every
     * findViewById in the button setup. loadEverLoggedIn must run before setupButtons, and
     * readIntentExtras before the redirect. finish() in openTourIfNeeded does not return from this
     * method, so the rest of onCreate still runs after the tour is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLog.log("oncreate", "On create welcome");
        super.onCreate(savedInstanceState);
        appContext = this;
        apiLevel = ApiLevelUtils.getApiLevel();
        setupActionBar();
        loadAndroidId();
        initPrefs();
        checkVersionChange();
        tutorialHecho = isTutorialDone();
        haSeleccionadoComunidad = hasSelectedCommunity();
        // Configuration flags come from string resources, and only the exact value "1" enables
        // one.
        comunidades = getString(R.string.config_comunidades).equals("1") ? true : false;
        kirolPocket = getString(R.string.config_kirolpocket).equals("1") ? true : false;

        setContentView(R.layout.activity_welcome);

        setupInfoBar();

        // Si NO hay comunidades se guarda el código de empresa por defecto
        if(!comunidades){
            // Without communities, the company code from cod_empresa is stored as idComunidad and
            // the community is treated as chosen.
            haSeleccionadoComunidad = true;
            saveCommunityCode();
        }

        // Cargamos las comunidades siempre y cuando no se haya seleccionado ninguna ni hecho el tutorial
        if(haSeleccionadoComunidad == false && tutorialHecho == false){
            // First run with communities enabled: neither a community nor the tutorial is done
            // yet, so the community list is fetched.
            loadCommunities();
        }
        loadServerUrl();

        // Si ya se ha pasado por el tutorial y no se ha seleccionado una comunidad, el usuario es corporativo
        // y lo llevamos a esa pantalla
        if(haSeleccionadoComunidad == false && tutorialHecho == true && comunidades)
            openCorporateScreen();

        // Si el tutorial se ha hecho y ya se ha seleccionado una comunidad, comprobamos la versión de la app
        if(!isLite && tutorialHecho == true && haSeleccionadoComunidad)
            checkAppVersion();

        // With a community chosen, menu data is refreshed when it is missing or expired. Stored
        // subscriptions are resent when the subscription error flag is "true". In the full build,
        // pending version info is sent.
        if(haSeleccionadoComunidad){
            loadMenuInfo();
            if(hasSuscParseError())
                showPendingAlerts();
            if(!isLite)
                startBackgroundSync();
        }

        // Runs the betslip cleanup task immediately and also schedules a repeating 24-hour
        // cleanup.
        if(kirolPocket){
            new BoletosCleanupTask(appContext, true).execute();
            ServicioLimpiezaBoletos24h.establecerLimpiezaCada24Horas(this);
        }

        openTourIfNeeded();

        loadServerVersion();
        initSession();

        // Taken from SessionChecker after initSession has set the language.
        hasSession = SessionChecker.hasStoredSession(this);

        loadEverLoggedIn();

        //New landing
        if(haSeleccionadoComunidad){
            // Shows the per-language default image before loadLandingData decides between the
            // cached slider and fresh content.
            setDefaultImage();
            loadLandingData();
        }

        // Cargamos los botones de la landing
        setupButtons();

        // Cargar variables de intent
        readIntentExtras();

        // Redireccionamos si proviene de una parse
        if(haSeleccionadoComunidad && comunidades)
            redirectWithUrl();
        else if (!comunidades && hasParseUrl())
            openMainActivity();

        // hasExtra guards the lookup. The result is true only when DESDE_LOGIN was passed as true.
        desdeLogin = getIntent().hasExtra("DESDE_LOGIN") && getIntent().getBooleanExtra("DESDE_LOGIN", false) ? true: false ;

        // A lite build returning from login with a stored user id loads the index through
        // TokenLoader.
        if(isLite && desdeLogin && isLoggedIn()){
            String url = getString(R.string.linkIndex);
            new TokenLoader(appContext, userPrefs, url);
        }

    }

    /**
     * Loads the stored community id, then opens MainActivity only if a deep-link URL arrived in
     * the intent.
     */
    private void redirectWithUrl(){
        loadCommunityId();
        if(hasParseUrl())
            openMainActivity();
    }

    /**
     * The ticket reader slot shows either the scanner shortcut or upcoming events, chosen by
     * config_escaner_de_boletos. Both variants use the same view ids.
     */
    private void setupButtons(){
        setupLiveButton();
        setupLocales();
        setupFootball();
        setupRegister();
        if(getString(R.string.config_escaner_de_boletos).equals("1"))
            setupTicketReader();
        else
            setupUpcomingEvents();
        setupSports();

    }


    private void initSession(){
        LocaleManager.initLanguage(appContext);
    }

    private void loadServerUrl(){
        serverUrl = PrefsHelper.getHost(appContext);
    }

    private void loadServerVersion(){
        String ver = getString(R.string.version_app_servidor_defecto);
        versionAppServidor = Float.parseFloat(ver);
    }


    private void startBackgroundSync(){
        new VersionTracker(appContext, userPrefs).sendPendingInfo();
    }



    /**
     * Private-mode preferences file KJ_USER_PREFS, the same name isTutorialDone opens.
     */
    private void initPrefs(){
        userPrefs = appContext.getSharedPreferences("KJ_USER_PREFS", MODE_PRIVATE);
    }

    /**
     * A missing bundle leaves parseUrl null, so no redirect happens. A key absent from the bundle
     * also yields null.
     */
    private void readIntentExtras(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            parseUrl = bundle.getString("urlParse");
            idEvento = bundle.getString("idEvento");
            comentario = bundle.getString("comentario");
            desdeCorporativa = bundle.getString("desdeCorporativa");
        }
    }

    /**
     * A valid cache feeds its JSON straight to HomeSlider. Otherwise the default image is shown
     * and DynamicImageManager fetches fresh landing content.
     */
    private void loadLandingData(){
        if(isImageCacheValid()){
            JsonArray json = CacheManager.readImageCache(appContext);
            new HomeSlider(this, this, false, json, false);
        }
        else{
            setDefaultImage();
            loadLandingContent();
        }

    }

    /**
     * Resolves a drawable by name for the saved language at run time through getIdentifier. For
     * example, language "es" gives drawable/landing_superior_es.
     */
    private void setDefaultImage() {
        // DEFAULT IMAGE
        ImageView main = (ImageView) findViewById(R.id.imageViewDefault);
        String idLang = LocaleManager.getSavedLanguage(this);
        String imgName = "drawable/landing_superior_"+idLang;
        main.setImageResource(getResources().getIdentifier(imgName, null, getPackageName()));

        setImageClickListener(main);
    }


    // Establecemos el evento click de las imagenes para que redirija al index en caso de licencia completa
    // Y a la url de descarga en caso de lite
    private void setImageClickListener(final ImageView main) {
        main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLite){
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.enlaceDescargaInfoApp)));
                    startActivity(i);
                }
                else{
                    openUrl(getString(R.string.linkIndex));
                }

            }
        });
    }

    /**
     * The cache file and its expiry key share the name image_cache_<community>_<language>.json. If
     * the expiry is 0 (never set or cleared) or already past, an existing file has its stored
     * expiry reset to 0 and its images deleted, and false is returned. A future expiry counts only
     * if the file also exists. When the current time equals the expiry exactly, neither branch
     * marks it valid and nothing is deleted.
     */
    private boolean isImageCacheValid(){
        boolean cacheExists = false;
        boolean cacheValid = false;

        File cacheFile = new File(appContext.getFilesDir() + "/image_cache_"+PrefsHelper.getCommunityId(appContext)+"_"+LocaleManager.getSavedLanguage(appContext)+".json");
        cacheExists = cacheFile.exists();

        // Fecha de caducidad guardada para la cache de imagenes
        long cacheExpiry = userPrefs.getLong("image_cache_"+PrefsHelper.getCommunityId(appContext)+"_"+LocaleManager.getSavedLanguage(appContext)+".json", 0);

        if(cacheExpiry == 0l  || System.currentTimeMillis() > cacheExpiry){
            if(cacheExists){
                clearImageCacheTime();
                CacheManager.deleteImages(CacheManager.readImageCache(appContext), appContext);
            }
        }else{
            if(System.currentTimeMillis() < cacheExpiry)
                cacheValid = true;
        }


        return cacheValid && cacheExists;
    }

    /**
     * Writes 0 under the expiry key, so the next isImageCacheValid call treats the cache as
     * expired.
     */
    private void clearImageCacheTime(){
        PrefsHelper.saveLong("image_cache_"+PrefsHelper.getCommunityId(appContext)+"_"+LocaleManager.getSavedLanguage(appContext)+".json", 0l, appContext);
    }

    private void showPendingAlerts() {
        Vector<EventItem> eventos = loadStoredNotifications();
        showAlerts(eventos);
    }

    /**
     * The flag is stored as the string "true". A missing key defaults to "false".
     */
    private boolean hasSuscParseError(){
        AppLog.log("errorSusc", "HayErrorParse");
        return userPrefs.getString("errorSuscParse", "false").equals("true");
    }

    /**
     * Filters the stored events by the three-hour window, sorts them into listAltas or listBajas
     * through addToList, then sends both lists in a single SubscriptionManager.syncChannels call,
     * even when both are empty.
     */
    private void showAlerts(Vector<EventItem> eventos){
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        // Enviamos al servidor los id sino lo tenemos en cuenta no se suscribirán ni desuscribirán
        for (EventItem event : eventos) {
            // Keeps events whose start plus 3 hours has not yet passed. An event that started 2
            // hours ago is sent, one that started 4 hours ago is not. Active events go to the altas
            // list to be subscribed, the rest to the bajas list to be unsubscribed.
            if (event.getStartTime() + maxDifHoras >= currentTime) {
                addToList(event.getUrl(), (event.isActive() ? 1 : 0));
            }
        }
        // Enviamos peticion al servidor
        new SubscriptionManager(appContext).syncChannels(listAltas, listBajas, false, false);
    }

    /**
     * Opens the static database connection only for this read and closes it right after. The table
     * instance is obtained with the activity context wrapped in an Object array.
     */
    private Vector<EventItem> loadStoredNotifications(){
        SubscriptionTable table = SubscriptionTable.getInstance(new Object[]{appContext});
        SubscriptionTable.openDatabase();
        Vector<EventItem> eventos = table.getSubscriptions();
        SubscriptionTable.closeDatabase();
        return eventos;
    }

    /**
     * Type 1 means subscribe (listAltas); any other value means unsubscribe (listBajas).
     */
    private void addToList(String path, int type){
        if(type == 1)
            listAltas.add(path);
        else
            listBajas.add(path);
    }

    private static String storedVersion;

    /**
     * On first run the stored value is "0", so saveVersion stores the current versionName and the
     * following comparison matches, which shows no tour. After an update the stored and current
     * names differ, and the tour dialog opens if config_mostrar_tutorial_actu is "1". This path
     * does not overwrite the stored version.
     */
    private void checkVersionChange(){
        storedVersion = userPrefs.getString(VERSION_APP_SERVIDOR, "0");
        loadVersionName();

        if(storedVersion.equals("0"))
            saveVersion();


        if(storedVersion.equals(versionAppActual) == false && getString(R.string.config_mostrar_tutorial_actu).equals("1"))
            showTourDialog();
    }

    /**
     * The dialog is shown first, then handed to TutorialDialog together with its inflated content
     * view.
     */
    private void showTourDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View tourView = LayoutInflater.from(this).inflate(R.layout.activity_tour, null);
        builder.setView(tourView);
        alTour=builder.create();
        alTour.show();
        TutorialDialog.show(this,tourView,alTour);
    }

    /**
     * On NameNotFoundException, versionAppActual keeps its earlier static value, which is null on
     * first load.
     */
    private void loadVersionName() {
        PackageManager manager = getPackageManager();
        PackageInfo info;

        try {
            info = manager.getPackageInfo(getPackageName(), 0);
            versionAppActual = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * commit writes synchronously. storedVersion is updated too, so later comparisons in this
     * process see the new value.
     */
    public static void saveVersion() {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString(VERSION_APP_SERVIDOR, versionAppActual);
        editor.commit();
        storedVersion = versionAppActual;
    }

    private void loadCommunities(){
        AppLog.log("info", "cargarComunidades");
        new CommunitiesLoader(appContext, null, userPrefs);
    }

    private Boolean hasSelectedCommunity(){
        return userPrefs.getBoolean("haSeleccionadoComunidad", false);
    }

    private void checkAppVersion(){
        AppLog.log("checkVer", "chequearVERSION");
        new VersionChecker(appContext, userPrefs, null).check();
    }

    /**
     * Rechecks the conditions straight from preferences and the resource flag, then starts
     * PantallaCorporativa with desdeTutorial set to the string "true".
     */
    private void openCorporateScreen(){
        if (userPrefs.getBoolean("haSeleccionadoComunidad", false) == false && tutorialHecho == true && getString(R.string.config_comunidades).equals("1")){
            Intent intent = new Intent(getBaseContext(), PantallaCorporativa.class);
            intent.putExtra("desdeTutorial", "true");
            startActivity(intent);
        }
    }

    private void loadLandingContent(){
        new DynamicImageManager(appContext, userPrefs, this);
    }

    private void setupLiveButton(){
        liveButton = (Button) findViewById(R.id.buttonLive);
        liveText = (TextView) findViewById(R.id.textButtonLive);

        setSpannedText(liveText, "",getString(R.string.landingLive));

        String url = getString(R.string.linkLive);
        setTouchAction(liveButton, url, actionDefault);

    }

    /**
     * Normalises a caller's code so that only the three known actions reach the touch handler.
     */
    private int mapAction(int actionCode){
        int action = 0;

        switch (actionCode){
            case 0:
                action = actionDefault;
                break;
            case 1:
                action = actionScanner;
                break;
            case 2:
                action = actionMap;
                break;
            default:
                action = actionDefault;
        }

        return action;
    }

    /**
     * Tints the background on press and clears it on release or cancel. On release it runs the
     * chosen action: scanner (with a camera check), map, TokenLoader for lite builds, or otherwise
     * the URL inside MainActivity.
     */
    private void setTouchAction(View v, final String url, final int actionCode){
        final int action = mapAction(actionCode);
        v.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // The press highlight multiplies the background with a light grey. UP and
                        // CANCEL both clear it, so an interrupted press leaves no tint.
                        v.getBackground().setColorFilter(appContext.getResources().getColor(R.color.gris_claro_fondo_estadistica_notif), PorterDuff.Mode.MULTIPLY);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        // The action runs on any ACTION_UP without checking whether the finger is
                        // still over the view. The scanner and map actions ignore url.
                        if(action == actionScanner){
                            requestCameraAndScan();
                        }else if (action == actionMap) {
                            openMap();
                        }else if(isLite){
                            new TokenLoader(appContext, userPrefs, url);
                        }else if(isLite){
                            new TokenLoader(appContext, userPrefs, url);
                        }else{
                            openUrl(url);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        v.getBackground().clearColorFilter();
                        break;
                    default:
                        break;
                }

                // Returning true consumes every event, including ACTION_DOWN, which keeps the
                // later UP and CANCEL of the gesture coming to this view.
                return true;
            }
        });
    }

    /**
     * Calls installUpdate for any broadcast it receives; the intent content is not inspected.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            installUpdate();
        }
    };

    /**
     * The null check stops repeated onResume calls from registering a second receiver. onDestroy
     * unregisters it and resets the field.
     */
    private void registerConnectionReceiver(){
        if(connectionReceiver == null){
            connectionReceiver = ConnectivityReceivers.welcomeConnectivityReceiver();
            IntentFilter filters = ConnectivityReceivers.getConnectivityFilter();
            registerReceiver(connectionReceiver, filters);
        }
    }

    /**
     * The scanner action ignores the URL, so an empty one is passed. The background is replaced
     * with landing_celda4.
     */
    private void setupTicketReader(){
        ticketReaderButton = (Button) findViewById(R.id.buttonLectorDeBoletos);
        ticketReaderText = (TextView) findViewById(R.id.textoButtonLectorDeBoletos);

        setSpannedText(ticketReaderText, "", getString(R.string.landingLectorDeBoletos));

        setTouchAction(ticketReaderButton, "", actionScanner);

        ticketReaderButton.setBackgroundResource(R.drawable.landing_celda4);
    }


    private void setupUpcomingEvents(){
        ticketReaderButton = (Button) findViewById(R.id.buttonLectorDeBoletos);
        ticketReaderText = (TextView) findViewById(R.id.textoButtonLectorDeBoletos);

        setSpannedText(ticketReaderText, "", getString(R.string.landingProximosEventos));
        String url = getString(R.string.linkProximosEventos);
        setTouchAction(ticketReaderButton, url, actionDefault);
    }

    /**
     * Uses the map action when config_red_terrestre is "1" and config_galgos is not. Otherwise the
     * cell link opens in MainActivity.
     */
    private void setupLocales(){
        localesButton = (Button) findViewById(R.id.buttonLocales);
        localesText = (TextView) findViewById(R.id.textButtonLocales);

        setSpannedText(localesText, "", getString(R.string.landingCelda5));
        int action = (getString(R.string.config_red_terrestre).equals("1") && !getString(R.string.config_galgos).equals("1")) ? actionMap : actionDefault;

        String url = getString(R.string.linkLandingCelda5);
        setTouchAction(localesButton, url, action);
    }

    private void setupSports(){
        sportsButton = (Button) findViewById(R.id.buttonDeportes);
        sportsText = (TextView) findViewById(R.id.textButtonDeportes);

        setSpannedText(sportsText, "", getString(R.string.landingDeportes));
        String url = getString(R.string.linkIndex);
        setTouchAction(sportsButton, url, actionDefault);
    }

    private void setupFootball(){
        footballButton = (Button) findViewById(R.id.buttonFutbol);
        footballText = (TextView) findViewById(R.id.textoButtonFutbol);

        setSpannedText(footballText, "", getString(R.string.landingFutbol));
        String url = getString(R.string.linkFutbol);
        setTouchAction(footballButton, url, actionDefault);
    }


    /**
     * Hides the title, shows the logo with the up arrow enabled, removes the shadow with elevation
     * 0, and colours the bar from color_action_bar.
     */
    private void setupActionBar(){
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.logo_superior);
        actionBar.setElevation(0.0F);
        actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
    }


    private TextView registerText;

    /**
     * A user who has never logged in gets a single-line register label and link. Anyone else gets
     * a two-part upcoming-live label and link.
     */
    private void setupRegister(){
        registerButton = (Button) findViewById(R.id.buttonRegistro);
        registerText = (TextView) findViewById(R.id.textButtonRegistro);

        String url;
        if(everLoggedIn == 0){
            registerText.setSingleLine();
            setSpannedText(registerText, "", getString(R.string.landingRegistrate));
            url = getString(R.string.linkRegistrate);
        }
        else{
            setSpannedText(registerText, getString(R.string.landingProximos), getString(R.string.landingLiveConSalto));
            url = getString(R.string.linkProximosLive);
        }

        setTouchAction(registerButton, url, actionDefault);
    }

    /**
     * Applies the medium-italic font to firstText and the bold italic to lastText. For example, ""
     * + "Live" gives an empty first span 0–0 and a bold span 0–4. Both typefaces are loaded from
     * assets on every call.
     */
    private void setSpannedText(TextView view, String firstText, String lastText){
        Spannable spannable = new SpannableString(firstText+lastText);

        String firstFontName = getString(R.string.fuente_intermedia_italica);
        String lastFontName = getString(R.string.fuente_negrita_doble_italica);

        Typeface fontIntermedia = Typeface.createFromAsset(getAssets(), firstFontName);
        Typeface fontNegrita = Typeface.createFromAsset(getAssets(), lastFontName);

        spannable.setSpan(new CustomTypefaceSpan("sans-serif", fontIntermedia), 0, firstText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", fontNegrita), firstText.length(), firstText.length()+lastText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(spannable);
    }



    // ============================= LANDING ==========================================

    private void showNoConnectionToast(){
        Context context = appContext;
        CharSequence text = context.getString(R.string.sin_conexion_login);
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }


    private void loadEverLoggedIn(){
        everLoggedIn = userPrefs.getInt("usuarioLogeadoAlgunaVez", 0);
    }

    /**
     * Starts a MenuLoader when the cached menu file is missing, or when it exists but
     * MenuDataCache reports it expired. Fresh data triggers no load.
     */
    private void loadMenuInfo() {
        AppLog.log("info", "cargarMenuInfo");

        boolean existeFichero = MenuDataCache.menuDataExists(appContext);

        if(existeFichero == false){
            AppLog.log("info", "noExisteArchivo");
            new MenuLoader(appContext, userPrefs, false);
        }
        else{
            AppLog.log("info", "existeElArchivo");
            boolean objetoCaducado = MenuDataCache.isMenuDataExpired(appContext, userPrefs);

            if(objetoCaducado == true){
                AppLog.log("info", "haCaducado");
                new MenuLoader(appContext,userPrefs, false);
            }
        }
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the activity's content resolver into the public
     * static androidId.
     */
    private void loadAndroidId() {
        androidId = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // ================================================================================
    //						OPEN ACTIVITY AND INTENT SCANNER
    // ================================================================================

    private void openMainActivity(){
        // Passes parseUrl, idEvento and comentario as extras; null values are put as they are.
        Intent intent = new Intent(this, MainActivity.class).putExtra("urlParse", parseUrl).putExtra("idEvento", idEvento).putExtra("comentario", comentario);
        startActivity(intent);
    }
    private boolean hasParseUrl() {return parseUrl != null;}

    private void loadCommunityId() {communityId = PrefsHelper.getCommunityId(this);}

    //============================= TUTORIAL ========================================

    private void openTourIfNeeded(){
        // Without a finished tutorial, the intro tour starts and this activity finishes.
        if (!tutorialHecho) {
            startActivity(new Intent(this.getBaseContext(), IntroTour.class));
            finish();
        }
    }

    /**
     * Static: it reassigns userPrefs from appContext, so appContext must already be set.
     */
    public static boolean isTutorialDone(){
        userPrefs = appContext.getSharedPreferences("KJ_USER_PREFS", MODE_PRIVATE);
        return userPrefs.getBoolean("tutorialHecho", false) ? true : false;
    }

    /**
     * Saved under idComunidad with a synchronous commit before loadServerUrl runs.
     */
    private void saveCommunityCode() {
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("idComunidad", getString(R.string.cod_empresa));
        editor.commit();
    }


    // Instala la actualización descargada
    private void installUpdate() {
        // Opens downloadUri as an APK package archive. It is started from the application context,
        // which has no task of its own, so FLAG_ACTIVITY_NEW_TASK is required.
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setDataAndType(downloadUri,
                "application/vnd.android.package-archive");
        getApplicationContext().startActivity(install);
    }

    // ============================= CALLBACKS ========================================


    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(this, "Welcome");
        AnalyticsTracker.activityStart(this);
        // Marks the landing as on screen until onStop clears it.
        isVisible = true;
    }

    /**
     * Registers the connectivity receiver and creates a new LoginStatusChecker on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerConnectionReceiver();
        new LoginStatusChecker(appContext);
    }



    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
        isVisible = false;
    }

    /**
     * Back sends the user to the home screen instead of finishing, so this activity stays in its
     * task.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Stores the menu statically before updateLoginIcon, so the icon and logoff item match the
     * stored login.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.welcome, menu);
        optionsMenu = menu;
        updateLoginIcon();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Login when logged in opens the account page through TokenLoader. Login when logged out opens
     * LoginActivity only with a usable network. Both login paths return true; logoff starts
     * LogoffManager and falls through to return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case R.id.login:
                if(isLoggedIn()){
                    new TokenLoader(appContext, userPrefs, appContext.getString(R.string.linkMiCuenta));
                }else{
                    // Check network status and only allow login if connected to a network
                    ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

                    // getActiveNetworkInfo returns null when there is no network. Otherwise the
                    // network must be both connected and available before LoginActivity opens.
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                    if(activeNetwork == null){
                        showNoConnectionToast();
                    }
                    else{
                        boolean isConnected = activeNetwork.isConnected() && activeNetwork.isAvailable();

                        if(isConnected){
                            Intent intent = new Intent(getBaseContext(),LoginActivity.class);
                            startActivity(intent);
                            LoginActivity.redirectPending = true;
                        }
                        else{
                            showNoConnectionToast();
                        }
                    }
                }
                return true;
            case R.id.logoff:
                new LogoffManager(appContext);
                break;
        }
        return false;
    }

    /**
     * Unregistering is wrapped in a catch, so a receiver that is no longer registered is only
     * logged and does not stop super.onDestroy.
     */
    @Override
    public void onDestroy() {
        // Cerramos y des registramos el receiver
        if(connectionReceiver != null) {
            try {
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }catch (Exception e){
                AppLog.log("welcomeExc", e+"");
            }
        }
        super.onDestroy();
    }

    // ================================== PERMISOS ==============================================

    //Constantes e inicializacion para operar con las peticiones de permisos.
    private static final int PERMISSION_REQUEST_CAMERA = 700;
    /**
     * Request codes matched in onRequestPermissionsResult to route each permission answer.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 701;

    /**
     * Lite builds start from linkKirolPocket instead of linkIndex. MainActivity.scanInProgress is
     * set before the activity starts, and ESCANEAR is passed as the string "true".
     */
    private void openScanner(){

        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        String url = getString(R.string.linkIndex);

        if(isLite)
            url = getString(R.string.linkKirolPocket);

        intent.putExtra("URL_EXTRA", url);
        intent.putExtra("ESCANEAR", "true");
        MainActivity.scanInProgress = true;

        startActivity(intent);
    }

    /**
     * Every plain shortcut goes through here, loading the URL inside MainActivity through
     * URL_EXTRA.
     */
    private void openUrl(String url){
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("URL_EXTRA", url);
        startActivity(intent);
    }

    private void openMap(){
        Intent intent = new Intent(getBaseContext(), MapView.class);
        intent.putExtra("LOCALES", "true");
        startActivity(intent);
    }

    // Abrimos el escaner o pedimos acceso a la camara
    private void requestCameraAndScan(){
        // Below Android 6.0 (API 23), camera permission is granted at install, so the scanner
        // opens at once. Otherwise a runtime request is made and onRequestPermissionsResult
        // continues.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            openScanner();
        }
        else{
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Camera: a grant opens the scanner; a denial or cancellation (empty results) shows
        // PermissionHelper's message. Location: only an explicit denial shows the message, and
        // empty results are ignored. Other codes go to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // Si la petición se cancela the results son vacios
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanner();
                } else {
                    PermissionHelper.showPermissionDenied(Welcome.this, Welcome.PERMISSION_REQUEST_CAMERA);
                }
                break;
            }
            case PERMISSION_REQUEST_LOCATION: {
                // Si la petición se cancela the results son vacios
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionHelper.showPermissionDenied(Welcome.this, Welcome.PERMISSION_REQUEST_LOCATION);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Actualizamos el icono del menu de la toolbar
    public static void updateLoginIcon() {
        if(optionsMenu == null) return; // the session check can answer before the menu is made
        // Logged in means a non-empty stored user id, giving the user_on icon and a visible logoff
        // item. Otherwise the icon is user_off and logoff is hidden.
        if(isLoggedIn()) {
            optionsMenu.findItem(R.id.login).setIcon(R.drawable.user_on);
            optionsMenu.findItem(R.id.logoff).setVisible(true);
        }
        else{
            optionsMenu.findItem(R.id.login).setIcon(R.drawable.user_off);
            optionsMenu.findItem(R.id.logoff).setVisible(false);
        }
    }


    // Se abre el navegador con la url y, si es relativa, con el token de sesión del usuario
    public static void openWebSession(String url, String idSesion){

        // URLs containing "http" are opened as given; any other URL is treated as relative and
        // wrapped in the server's session redirect.
        String host = PrefsHelper.getHost(appContext);
        String lang = LocaleManager.getSavedLanguage(appContext);

        // Example: host H, language es, token T and url "Account/Info" give
        // H/es/Application/RedirectSession?token=T&url=Account/Info?nredirect=1. Uri.encode keeps
        // "/", "?" and "=" as they are, so a URL that already has "?" gets "&nredirect=1" with the
        // "&" encoded as %26.
        if(!url.contains("http") && !url.contains("https"))
            url = host+"/"+lang+"/Application/RedirectSession?token="+idSesion+"&url="+Uri.encode(url
                    + (url.contains("?") ? "&nredirect=1" : "?nredirect=1"), "/?=");



        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Passes this package name as the browser's application id, so the browser can group pages
        // opened by this app.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.getPackageName());
        appContext.startActivity(intent);
    }

    private static boolean isLoggedIn(){
        String userId = userPrefs.getString(WebViewManager.userIdKey, "");
        return !userId.equals("");
    }

    /**
     * Clears LoginManager.sessionId and sets the menu to the logged-out state, with logoff hidden
     * and the user_off icon.
     */
    public static void clearLoginState(){
        LoginManager.sessionId = null;
        optionsMenu.findItem(R.id.logoff).setVisible(false);
        optionsMenu.findItem(R.id.login).setIcon(R.drawable.user_off);
    }

    /**
     * The full build hides the bottom bar. The lite build wires the scanner, notifications,
     * settings and map buttons.
     */
    private void setupInfoBar(){
        if(!isLite){
            barraInferior = (LinearLayout) findViewById(R.id.barraInf);
            barraInferior.setVisibility(View.GONE);
        }
        else{
            escaner = (ImageButton) findViewById(R.id.escanerInf);
            mapa = (ImageButton) findViewById(R.id.mapaInf);
            notificaciones = (ImageButton)  findViewById(R.id.notificacioInf);
            ajustes = (ImageButton) findViewById(R.id.ajustesInf);

            // Escaner
            escaner.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    requestCameraAndScan();
                }
            });

            notificaciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The notifications list opens only when config_notificaciones is "1";
                    // otherwise the tap does nothing.
                    if(appContext.getString(R.string.config_notificaciones).equals("1")){
                        Intent intentNotificaciones = new Intent(appContext, ListadoNotificaciones.class);
                        startActivity(intentNotificaciones);
                    }
                }
            });
            ajustes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(appContext, MyFragmentPreferenceActivity.class);
                    // Request code 2 identifies the settings result.
                    startActivityForResult(intent, 2);
                }
            });

            // The map button is wired only when config_red_terrestre is "1"; otherwise it is
            // removed from the layout with GONE.
            if(getString(R.string.config_red_terrestre).equals("1")){
                mapa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMap();
                    }
                });
            }
            else
                mapa.setVisibility(View.GONE);
        }
    }

}
