/*
 * Hosts the app's WebView page under a left sliding menu and an action bar that carries the login,
 * betslip, balance and bonus items. onCreate fills static state (appContext, currentActivity,
 * prefs, actionBar, slidingMenu) that the static helpers such as setLoggedInState,
 * updateUserBalance and requestCameraScan read later, so those helpers depend on onCreate and
 * onCreateOptionsMenu having run first. Incoming intents (push URLs, parse-channel URLs, URL_EXTRA
 * and deep-link data) become page loads in processIntentData, called from onResume or onNewIntent.
 * onActivityResult routes scanner output, answers from the cookie-expiry dialog and file-chooser
 * picks back to whoever is waiting for them, and permission results resume the camera scan or the
 * app update. A back-press counter with a timer decides when leaving sends the app to the home
 * screen and when the next resume restarts through Welcome.
 */
package com.fensaren.kirolbet.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.betslips.ServicioLimpiezaBoletos24h;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.managers.ApiLevelUtils;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.managers.AppUpdater;
import com.fensaren.kirolbet.managers.BalanceTypeResolver;
import com.fensaren.kirolbet.managers.BetslipScanTask;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CompetitionsLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.managers.LoginStatusChecker;
import com.fensaren.kirolbet.managers.MenuItemsHider;
import com.fensaren.kirolbet.managers.NetworkHelper;
import com.fensaren.kirolbet.managers.PermissionHelper;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SessionChecker;
import com.fensaren.kirolbet.managers.TokenLoader;
import com.fensaren.kirolbet.managers.VersionChecker;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.EventItem;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;
import com.fensaren.kirolbet.preferences.MyFragmentPreferenceActivity;
import com.fensaren.kirolbet.web.AlertDialogCaducidadCookie;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Actividad principal de la app que aloja el WebView y el menú de navegación lateral.
 *
 * Responsabilidades principales:
 * - Inicializa WebView, actionbar y menú deslizable
 * - Gestiona ciclo de vida de la app (onCreate, onResume, onPause, onDestroy)
 * - Controla navegación, compartir, QR y subida de archivos
 */
public class MainActivity extends android.support.v7.app.AppCompatActivity {
	// region ATRIBUTOS DE ESTADO GENERAL
	/** Contexto de la aplicación para acceder a recursos y servicios **/
	public static Context appContext;
	/** Actividad actual visible **/
	public static Activity currentActivity;
	/** Opciones del menú **/
	public static Menu optionsMenu;
	/** Nombre del archivo de preferencias **/
	private final String prefsName="KJ_USER_PREFS";
	/** Indica si la app está en segundo plano **/
	public static boolean inBackground;
	/** Flag para evitar mostrar múltiples alertas de cookie */
	public static boolean cookieAlertShown;
	/** Indica si se ha lanzado un escaneo desde la app **/
	public static boolean scanInProgress;
	// endregion

	// region CREACIÓN - ATRIBUTOS DE CREACIÓN DE LA ACTIVIDAD
	/** Actionbar de la aplicación **/
	public static android.support.v7.app.ActionBar actionBar;
	public static boolean isTablet;
	/** Tamaño de pantalla del dispositivo **/
	public static int screenSize;
	public static int screenMode;
	/** Modo de pantalla pequeña **/
	public static int MODE_SMALL_SCREEN=1;
	/** Modo de pantalla grande **/
	public static int MODE_LARGE_SCREEN=2;
	/** Indica si es la versión lite de la app **/
	public static boolean isLiteVersion = "sampleflavor".contains("lite");
	/** Auxiliar para compatibilidad SlidingMenu **/
	private com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper slidingMenuHelper;
	/** Grado de oscurecimiento al abrir el SlidingMenu */
	public static float fadeDegree=0.35f;
	/** Indica si la actualización es obligatoria */
	private boolean mandatoryUpdate;
	/**
	 * Download URL reported by VersionChecker; it is kept with mandatoryUpdate until
	 * offerAppUpdate passes both to AppUpdater, which may happen only after the storage-permission
	 * round trip through onRequestPermissionsResult.
	 */
	private String updateApkUrl;
	/** Indica si hay un nuevo Intent que procesar */
	private boolean newIntentReceived = false;
	/** Notificaciones pendientes */
	public static Vector<EventItem> pendingNotifications;
	// endregion

	// region ESTADO DE NAVEGACIÓN Y COMPARTIR
	/** Referencia al menú lateral deslizable **/
	public static SlidingMenu slidingMenu;
	/** Path del idioma configurado **/
	String languagePath;
	/** Contador de pulsaciones del botón atrás para decidir si se sale de la app **/
	int backPressCount=0;
	/** Timer que controla el contador de pulsaciones del botón atrás **/
	public Timer backPressTimer=null;
	/** URL a cargar en el WebView **/
	private String currentUrl;
	/** Clave de la url de las notificaciones Push. **/
	private  String URL_SERVER_EXTRA = "urlEventoLive";
	/**Flag que indica que la app vuelve de segundo plano **/
	public boolean returningFromBackground;
	// endregion

	// region HELPERS Y LISTENERS
	/** Receptor de cambios de conectividad **/
	BroadcastReceiver networkReceiver;
	/** Preferencias por defecto **/
	SharedPreferences defaultPrefs;
	/** Preferencias de la app **/
	static SharedPreferences prefs;
	// endregion

	// region POPUPWINDOW
	/** PopupWindow con el desglose de saldos del usuario **/
	public static PopupWindow balancePopup;
	/** Vista de texto para el saldo en el actionbar **/
	private static TextView viewObjectTextSaldo;
	// endregion

	// region BOTONES DE ACCIÓN DE LA APP
	/**Botón de acceso al login */
	private static MenuItem botonLogin;
	/** Botón de acceso al boleto **/
	private MenuItem botonBoleto;
	// endregion

	// region SUBIDA DE ARCHIVOS
	/** Referencia al callback de subida de archivos en API <=19 **/
	public static ValueCallback<Uri> mUploadMessage;
	/** URI pendiente de subida en API <=19 **/
	public static Uri pendingUploadUri;
	/** Referencia al callback de subida de archivos en API >=21 **/
	public static ValueCallback<Uri[]> mUploadMessageArray;
	/** Path pendiente de subida en API >=21 **/
	public static String pendingUploadPath;
	// endregion

	// region ON CREATE
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.debug("*****", "ONCREATE");


		// These statics are set before anything else because the version-check callback, the
		// static menu helpers and the popup listeners read appContext and currentActivity directly
		// rather than receiving a context.
		appContext=this;
		currentActivity=this;

		// Each stored value is compared with "" below, so PrefsHelper.getString has to return a
		// non-null string for a missing key; a null here would throw at the first equals call.
		String falloMigracion=PrefsHelper.getString("falloMigracion",this);
		String fechamigraciones=PrefsHelper.getString("migracion",this);
		String falloSuscripcionCanal = PrefsHelper.getString("falloSuscripcionCanal",this);
		if (!falloSuscripcionCanal.equals(""))
		{


		}
		if (fechamigraciones.equals(""))
		{


		}
		boolean isKirolPocket = false;
		if (falloMigracion.equals(""))
		{
			isKirolPocket = false;

		}
		else
		{
			isKirolPocket = true;
		}

		// Whatever the migration check set, the config_kirolpocket resource has the last word:
		// only the value "1" turns on the 24-hour betslip cleanup scheduled further down.
		if (getString(R.string.config_kirolpocket).equals("1")) {
			isKirolPocket = true;

		} else {
			isKirolPocket = false;

		}

		// prefs is static and shared: setLoggedInState, updateUserBalance, the popup rows and
		// onActivityResult all read it, so it must be assigned here before the options menu is
		// created.
		prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		// startService only hands the request to the system, so this thread ends almost at once
		// and onCreate does not wait for the subscription service to start.
		Thread subscripcionCanalesThread = new Thread() {
			public void run() {
				Intent i=new Intent(appContext, ServicioSuscripciones.class);
				startService(i);
			}
		};
		subscripcionCanalesThread.start();

		if (isKirolPocket) {
			ServicioLimpiezaBoletos24h.establecerLimpiezaCada24Horas(appContext);
		}

		// Competiciones
		boolean caducadaCompeticiones = CacheManager.isCompetitionExpired("Competiciones",appContext);
		// Competitions are reloaded when either cache has expired, but only if an active network
		// is both connected and available; with no network, or a null NetworkInfo, the expired
		// cache stays until onCreate runs again.
		boolean caducadaLimpieza = CacheManager.isCleaningExpired(appContext);
		NetworkInfo netInfo = NetworkHelper.getActiveNetworkInfo(appContext);
		if (caducadaCompeticiones || caducadaLimpieza){
			if (netInfo != null) {
				if (netInfo.isConnected() && netInfo.isAvailable()){
					new CompetitionsLoader(appContext, caducadaLimpieza);
				}
			}
		}

		// Order matters here: the action bar and the sliding-menu helper are set up before
		// WebViewManager attaches, and setupSlidingMenu runs after it.
		LocaleManager.initLanguage(appContext);
		AppLog.debug("pantNeg","host =>"+ PrefsHelper.getHost(appContext));
		setupActionBar();
		// initSlidingMenu must run before any setContentView call, because the setContentView
		// overrides at the end of the class forward the view to slidingMenuHelper and would throw
		// while it is still null.
		initSlidingMenu(savedInstanceState);
		WebViewManager.INSTANCE.attach(this);

		/** Permitir depurar la WebView mediante la consola de Chrome en PC */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of WebView content is switched on only when the FLAG_DEBUGGABLE bit
			// is set in the application flags, and only on KitKat or later where the API exists.
			int flags = getApplicationInfo().flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}
		setupSlidingMenu();
		/** Comprobar actualizaciones de la app */
		if(!isLiteVersion){
			// The lite build never checks for updates; otherwise the outcome is delivered through
			// the callback built in checkForAppUpdate.
			checkForAppUpdate();
		}

		// A fresh empty Vector replaces the queue on every onCreate, so notifications queued
		// against an earlier instance of this activity are dropped.
		pendingNotifications = new Vector<>();

		/** Hacer que el WebView reciba el foco al tocarlo */
		WebViewManager.webView.requestFocus(View.FOCUS_DOWN);
		// The listener only moves focus to the WebView on touch down or up; returning false means
		// the WebView still receives and handles the touch itself.
		WebViewManager.webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		returningFromBackground=false;
	}

	public void checkForAppUpdate() {
		VersionChecker.VersionCheckListener callback = new VersionChecker.VersionCheckListener() {
			@Override
			public void onVersionChecked(boolean updateAvailable, boolean mandatory, String apkUrl) {
				// Both values are stored before anything else so offerAppUpdate can use them
				// either right away or later, when the 702 branch of onRequestPermissionsResult
				// calls it.
				mandatoryUpdate = mandatory;
				updateApkUrl = apkUrl;
				if (updateAvailable) {
					// Request code 702 ties this check and the permission request below to the 702
					// case of onRequestPermissionsResult, which calls offerAppUpdate on grant and
					// shows the denial notice otherwise.
					if (PermissionHelper.hasPermission(currentActivity, 702)) {
						offerAppUpdate();
					} else {
						// Without storage permission a rationale dialog is shown first; the system
						// permission prompt appears only after Aceptar is pressed, and the dialog
						// has no negative button.
						new android.support.v7.app.AlertDialog.Builder(currentActivity)
								.setTitle(getString(R.string.titulo_permiso_almacen))
								.setMessage(getString(R.string.permiso_almacen))
								.setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										android.support.v4.app.ActivityCompat.requestPermissions(currentActivity,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 702);
									}
								}).show();
					}
				}
			}
		};
		// Relies on prefs already being set, which onCreate does before calling this method.
		new VersionChecker(appContext, prefs, callback).check();
	}
	// endregion

	// region CICLO DE VIDA
	@Override
	public void onStart()
	{
		super.onStart();
		inBackground=false;
		// scanInProgress is cleared on every start, so it stays set only between startBarcodeScan
		// and the activity returning to the foreground; onConfigurationChanged reads it in that
		// window.
		scanInProgress=false;
		AnalyticsTracker.trackScreen(this,"Main");
		AnalyticsTracker.activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.debug("pantNegro","onResumeMain");
		AppLog.debug("MENU","onResumeMain"+ optionsMenu);

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		/** Registrar broadcast receivers */
		registerNetworkReceiver();

		/** Si se salió desde el menú -> reiniciar */
		if(backPressCount == 2) {
			backPressCount =0;
			Intent i = new Intent(this, Welcome.class);
			startActivity(i);
			finish();
			WebViewManager.webView = null;
		}

		// onNewIntent sets this flag and processes the new intent itself, so the intent is not
		// processed again here.
		if(!newIntentReceived){

			processIntentData();
		}
		backPressCount=0;
		inBackground=false;
		// The cookie-expiry alert starts only when no alert activity is up, the timeout advice has
		// not finished and the pre-expiry phase is active; cookieAlertShown keeps repeated resumes
		// from stacking more alerts.
		if (WebViewManager.WebAppInterface.alertActivityLanzado) {

		} else {
			if (WebViewManager.WebAppInterface.pAdviceTimeOutFinish) {

			} else {
				if (WebViewManager.WebAppInterface.inPreSessionExpires) {
					if(!cookieAlertShown) {
						cookieAlertShown=true;
						// Mostrar la alerta cuando el usuario vuelve a la app (onResume)
						int tTiempoCaducidadCookie = (int) WebViewManager.WebAppInterface.scheduleFuture.getDelay(TimeUnit.SECONDS);
						Intent homeIntent = new Intent(this, AlertDialogCaducidadCookie.class);
						homeIntent.putExtra(AlertDialogCaducidadCookie.EXTRA_SECONDS, tTiempoCaducidadCookie);
						startActivityForResult(homeIntent, WebViewManager.expiresRequestCode);
					}
				}
			}
		}
		// Once the timeout advice has finished after a pass through the pre-expiry phase, the page
		// is asked once for its login state; the flag is cleared first so later resumes do not
		// send the call again.
		if (WebViewManager.WebAppInterface.pAdviceTimeOutFinish &&
				!WebViewManager.WebAppInterface.alertActivityLanzado &&
				WebViewManager.WebAppInterface.haPasadoPorPreSessionExpires) {

			WebViewManager.WebAppInterface.haPasadoPorPreSessionExpires = false;

			if (WebViewManager.webView != null) {
				WebViewManager.webView.loadUrl("javascript:window.ANDAPPINTERFACE.estaLogeado(apiApp.isLogged());");
			}
		}

		// The side menu list is rebuilt on every resume so login-dependent entries match the
		// current state.
		refreshSlidingMenuList();

		// maximizeApp is sent to the page once per return, since the flag is reset straight after
		// the call.
		if(returningFromBackground && WebViewManager.webView != null)
		{
			AppLog.debug("trim","Vuelve de BKG");
			WebViewManager.webView.loadUrl("javascript:apiApp.maximizeApp()");
			returningFromBackground=false;
		}
	}

	/**
	 * Items are cleared before refreshMenu rebuilds them and the adapter is then notified so the
	 * list redraws; FragmentSlidingMenuList.adapter must already exist when this runs.
	 */
	private void refreshSlidingMenuList(){
		FragmentSlidingMenuList.adapter.items.clear();
		FragmentSlidingMenuList.refreshMenu();
		FragmentSlidingMenuList.adapter.notifyDataSetChanged();
	}

	/**
	 * Enabling the home button is what delivers android.R.id.home to onOptionsItemSelected, where
	 * it opens the sliding menu.
	 */
	private void setupActionBar(){
		/** CONFIGURACIÓN DEL ACTIONBAR **/
		actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0.0F);
		UiStyler.setMenuLogo(actionBar);
		//Color personalizado para el ActionBar
		actionBar.setBackgroundDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(this.getResources(), R.color.color_action_bar, null));
	}

	/**
	 * The null check keeps a single receiver registered across repeated onResume calls; onStop
	 * unregisters it and clears the field so the next onResume registers a new one.
	 */
	private void registerNetworkReceiver() {
		if (networkReceiver == null) {
			networkReceiver = ConnectivityReceivers.mainConnectivityReceiver(this);
			IntentFilter intentFilter = ConnectivityReceivers.getConnectivityFilter();
			registerReceiver(networkReceiver, intentFilter);
		}
	}

	/**
	 * The helper's lifecycle continues in onPostCreate, and onKeyUp offers key events to it before
	 * the activity handles them.
	 */
	private void initSlidingMenu(Bundle savedInstanceState){
		slidingMenuHelper = new com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper(this);
		slidingMenuHelper.onCreate(savedInstanceState);
	}

	/**
	 * Método para configurar el SlidingMenu.
	 */
	private void setupSlidingMenu(){

		// Inflates the dark list layout and passes it to slidingMenuHelper as the view shown
		// behind the WebView content.
		setBehindContentViewRes(R.layout.sliding_menu_dark_list);
		slidingMenu = getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.LEFT);

		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
		/** Desactivar menu en LITE */
		slidingMenu.setSlidingEnabled(!isLiteVersion);
		// Sliding, clicking and the action-bar slide are all driven by the same lite flag, so the
		// lite build gets no side menu at all.
		configureSlidingMenuOpening();
		slidingMenu.setFadeDegree(fadeDegree);
		slidingMenu.setClickable(!isLiteVersion);
		setSlidingMenuEnabled(!isLiteVersion);

		// While the menu is open the window pans for the soft keyboard instead of resizing;
		// closing the menu restores ADJUST_RESIZE for the page.
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				AppLog.debug("menu","onOpen()");
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		});

		slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			}
		});
	}

	/**
	 * Both opening ratios come from string resources parsed as decimals, so a non-numeric resource
	 * throws here; MenuOffset receives both along with the screen width and current orientation,
	 * and onConfigurationChanged calls this again after rotation.
	 */
	private void configureSlidingMenuOpening(){
		MenuOffset.setBehindOffsetByRatio(
				slidingMenu,
				Double.parseDouble(getResources().getString(R.string.porcentajeAperturaPortrait)),
				Double.parseDouble(getResources().getString(R.string.porcentajeAperturaLandscape)),
				ScreenUtils.getScreenWidth(this),
				ScreenUtils.getOrientation(this)
		);
	}

	/**
	 * Must run after optionsMenu is assigned in onCreateOptionsMenu, since the item is looked up
	 * through that static field.
	 */
	private void setupBetslipMenuItem(){
		botonBoleto = MainActivity.optionsMenu.findItem(R.id.boletoMain);
		if (isLiteVersion) {
			botonBoleto.setVisible(false);
		}
		else {
			// The click is attached to the item's custom action view, because a menu item with its
			// own action view receives touches there rather than through onOptionsItemSelected.
			RelativeLayout boletoRelativeEnActionBar = (RelativeLayout)botonBoleto.getActionView();
			boletoRelativeEnActionBar.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							WebViewManager.webView.loadUrl("javascript:apiApp.toggleBetslip()");
						}
					}
			);
		}
	}

	public void setupLoginMenuItem() {
		botonLogin = optionsMenu.findItem(R.id.loginMain);

		// The icon mirrors whether a user id is stored under WebViewManager.userIdKey: an empty or
		// missing value gives user_off, anything else user_on.
		if(prefs.getString(WebViewManager.userIdKey, "").equals(""))
			botonLogin.setIcon(R.drawable.user_off);
		else
			botonLogin.setIcon(R.drawable.user_on);
		botonLogin.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// A stored user id counts as logged in: lite opens the account page through
				// TokenLoader and the full version toggles the page's user menu; with no id,
				// handleAccountClick either opens the account page or starts the login screen.
				if(!prefs.getString(WebViewManager.userIdKey, "").equals("")) {
					if(isLiteVersion) {
						// Lite: abrir la cuenta con TokenLoader
						new TokenLoader(appContext, prefs, appContext.getString(R.string.linkMiCuenta));
					} else {
						LocaleManager.replaceDefaultLanguage(getString(R.string.linkMiCuenta), appContext);
						WebViewManager.webView.loadUrl("javascript:apiApp.toggleUserMenu()");
					}
				} else {
					handleAccountClick();
				}
				// Returning false lets the click continue to the activity's normal menu handling,
				// where loginMain has no case and falls to default.
				return false;
			}
		});
	}

	/**
	 * Static, called with the login outcome; it needs optionsMenu, botonLogin and prefs already
	 * set by onCreate and onCreateOptionsMenu, otherwise the lookups and icon changes throw.
	 */
	public static void setLoggedInState(Boolean isLogged) {
		MenuItem botonSaldo = MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo);
		MenuItem botonBonos = MainActivity.optionsMenu.findItem(R.id.bonosDisponibles);

		if(isLogged){
			botonLogin.setIcon(R.drawable.user_on);

			/** Guardar en preferencias el ID del usuario logeado y mostrar el saldo. */
			SharedPreferences.Editor editor = prefs.edit();
			// The id written under userIdKey is the "usr" value if stored, else the current
			// userIdKey value, else ""; e.g. usr "u123" stores "u123", and with neither key
			// present "" is written, which setupLoginMenuItem reads as logged out.
			editor.putString(WebViewManager.userIdKey, prefs.getString("usr", prefs.getString(WebViewManager.userIdKey, "")));
			editor.commit();

			// The lite build shows no balance and leaves the side menu as it is.
			if (!isLiteVersion) {
				MainActivity.updateUserBalance();

				// Actualizamos el Menú lateral
				if (FragmentSlidingMenuList.adapter != null) {
					AppLog.debug("usuarioSaldo", "ADAPTER Logeado");
					FragmentSlidingMenuList.adapter.showAccountItem();
				}
			}

		} else {
			botonLogin.setIcon(R.drawable.user_off);

			AppLog.debug("usuarioSaldo", "DesLogeado");

			/** Ocultar usuario y saldo */
			botonSaldo.setVisible(false);
			// Logging out hides both the user-and-balance item and the bonus badge; the side menu
			// swaps back to its login entry when its adapter exists.
			botonBonos.setVisible(false);

			// Actualizamos el Menú lateral
			if (FragmentSlidingMenuList.adapter != null) {
				AppLog.debug("usuarioSaldo", "ADAPTER Deslogeado");
				FragmentSlidingMenuList.adapter.showLoginItem();
			}
		}
	}

	/**
	 * Función que configura visualmente el saldo y nombre de usuario.
	 */
	public static void updateUserBalance() {
		// Fills the user-and-balance action view and the bonus badge from prefs and BetTotals; it
		// is called from onCreateOptionsMenu and setLoggedInState and does nothing until the menu
		// exists and a user id is stored.
		AppLog.debug("usuarioSaldo","isLogged");
		/** Recuperar los datos del usuario. */
		String nombre = prefs.getString("usr", null);
		// Two decimals in the current locale with no currency symbol, e.g. 1234.5 becomes
		// "1234,50" under a Spanish locale or "1234.50" under an English one; the popup toggle
		// later rewrites this text with the symbol appended.
		String saldo = String.format(LocaleManager.getCurrentLocale(),
									 "%.2f",
									 BetTotals.getTotalForBalanceType());
		// A missing key reads as 0, which hides the bonus badge further down.
		int bonosDisponibles = prefs.getInt("bonosDisponibles", 0);

		/** Si el usuario esta logeado */
		if(saldo != null && optionsMenu != null &&
		   !prefs.getString(WebViewManager.userIdKey, "").equals("")){
			// The user name is shown upper-cased, and the whole item stays hidden when no "usr"
			// name is stored.
			if(nombre != null && saldo != null) {
				final MenuItem menuUsrSalItem = optionsMenu.findItem(R.id.usuarioYSaldo);
				final RelativeLayout itemNomSal = (RelativeLayout) menuUsrSalItem.getActionView();
				final TextView textObjectUsername = (TextView) itemNomSal.findViewById(R.id.nombre_usuario);
				// Kept in a static field because the popup's show/hide row edits this same view
				// after this method returns.
				viewObjectTextSaldo = (TextView) itemNomSal.findViewById(R.id.saldo);

				textObjectUsername.setText(nombre.toUpperCase());


				/** Mostrar o no el saldo. */
				if(prefs.getBoolean("mostrarSaldo", true)) {
					// mostrarSaldo defaults to true, so the amount is shown until the user hides
					// it from the popup, which replaces it with the texto_saldo placeholder.
					viewObjectTextSaldo.setText(saldo);
				} else {
					viewObjectTextSaldo.setText(R.string.texto_saldo);
				}

				/** Establecer el listener para el botón */
				itemNomSal.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// A new popup is built only when none exists or the current one is hidden,
						// so an opening popup always shows current totals; a popup already showing
						// is kept and closed by the toggle below.
						if (balancePopup == null || !balancePopup.isShowing())
							showBalancePopup();


						/** Si ha caducado el tiempo para refrescar el saldo/nombre */
						if (Long.valueOf(PrefsHelper.getPrefs(appContext).getLong("caducidadOnClickUsuarioYSaldo", 0)) <= System.currentTimeMillis()) {
							/** Poner la caducidad */
							refreshBalanceExpiry();

							// Reached only when the stored expiry time is at or before now; the
							// new expiry is saved first and LoginStatusChecker re-queries, so
							// clicks inside the window skip the query, and a missing key reads as
							// 0 so the first click always queries.
							new LoginStatusChecker(appContext);
						}

						// The two views are handed to BalanceUpdater on every click, whether or
						// not the re-query ran.
						BalanceUpdater.update(textObjectUsername, viewObjectTextSaldo);

						// The same click both opens and closes the popup: a showing popup is
						// dismissed, otherwise it is shown from the root view with both offsets
						// set to minus the root view's size.
						if(balancePopup.isShowing()){
							balancePopup.dismiss();
						}else{
							int[] location = new int[2];
							view.getLocationInWindow(location);

							balancePopup.showAsDropDown(view.getRootView(), -view.getRootView().getWidth(), -view.getRootView().getHeight());
						}
					}
				});

				menuUsrSalItem.setVisible(true);
			}

			/** Obtener bonos */
			MenuItem botonBonos =
					optionsMenu.findItem(R.id.bonosDisponibles);
			// The badge appears only for a positive count; 0 hides the item and leaves its click
			// listener untouched.
			if(bonosDisponibles > 0) {

				/* Obtener layout y TextView */
				RelativeLayout notBonItemRel = (RelativeLayout) optionsMenu.findItem(R.id.bonosDisponibles).getActionView();
				TextView notBonNumTvObj =  (TextView) notBonItemRel.findViewById(R.id.badgeBonosDisponibles);

				/* Introducir el número de bonos */
				notBonNumTvObj.setText(String.valueOf(bonosDisponibles));

				/* setOnClickListener */
				notBonItemRel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Obtener la URL base y construir la ruta completa
						String rutaApp = LocaleManager.replaceDefaultLanguage((PrefsHelper.getHost(appContext)+appContext.getString(R.string.link_bonos)), appContext);
						// The full link is host plus link_bonos with the language applied, reduced
						// by java.net.URL to its path, so scheme, host and any query string are
						// dropped; a string that does not parse as a URL is passed on unchanged.
						String rutaLimpia = rutaApp;
						try {
							rutaLimpia = new URL(rutaApp).getPath();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						WebViewManager.loadPage(rutaLimpia, appContext, false);
					}
				});

				/* Hacerla visible */
				botonBonos.setVisible(true);
			} else {
				/* No hay bonos disponibles, ocultar */
				botonBonos.setVisible(false);
			}

		}
	}

	private static void showBalancePopup() {
		/** Obtener la vista del cuadro de cantidades */
		LayoutInflater layoutInflaterCantidad = (LayoutInflater) appContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated through the application context every time the popup is shown, so it never
		// reuses views from an earlier popup.
		View popupViewCantidad = layoutInflaterCantidad.inflate(R.layout.custom_cartera_saldo, null);

		/** Construir el objeto popup con la vista */
		balancePopup = new PopupWindow(
				popupViewCantidad,
				LinearLayout.LayoutParams.MATCH_PARENT,
				30000);

		// Free-bet and bonus rows start hidden further down and are shown only when their balance
		// type has a positive amount.
		final LinearLayout saldoFreebetsLayout = (LinearLayout) popupViewCantidad.findViewById(R.id.lySaldoFreebets);
		final LinearLayout lySaldoBono = (LinearLayout) popupViewCantidad.findViewById(R.id.lySaldoCasino);

		/** Obtener los objetos de las cantidades */
		final TextView cantDispon = (TextView)popupViewCantidad.findViewById(R.id.cantSaldo);
		TextView cantSaldoFreebet = (TextView)popupViewCantidad.findViewById(R.id.cantSaldoFreebet);
		TextView cantSaldoBono = (TextView)popupViewCantidad.findViewById(R.id.cantSaldoBono);
		TextView ocultaSaldo = (TextView)popupViewCantidad.findViewById(R.id.tvOcultarSaldo);

		/** Mostrar o no saldo */
		if(prefs.getBoolean("mostrarSaldo", true)) {
			ocultaSaldo.setText(R.string.texto_ocultar_saldo);
		} else {
			ocultaSaldo.setText(R.string.texto_mostrar_saldo);
		}

		// The available balance is always shown, formatted to two decimals in the current locale
		// with the currency symbol appended.
		double iCantDispon = BetTotals.getAvailableBalance();
		cantDispon.setText(String.format(LocaleManager.getCurrentLocale(),
										 "%.2f",
										 iCantDispon) +
				appContext.getString(R.string.simbolo_moneda));

		/* Mostrar los saldos según el tipo de saldo del login */
		String loginBalanceType = BalanceTypeResolver.getLoginBalanceType();
		// Branches by login balance type: "1" and "0" show free bets; "9" shows the casino bonus;
		// "11" shows the slots bonus; "0" also shows casino plus slots combined in the bonus row.
		// Any other type shows neither row, and getLoginBalanceType must not return null.
		saldoFreebetsLayout.setVisibility(View.GONE); // Por defecto, ocultar
		lySaldoBono.setVisibility(View.GONE); // Por defecto, ocultar
		double freeBets = BetTotals.getBetBonus();
		double casino = BetTotals.getCasinoBonus();
		double subCuentaCasino = BetTotals.getSlotsBonus();

		if (loginBalanceType.equals("1") || loginBalanceType.equals("0"))
		{
			if (BetTotals.getBetBonus() > 0) {
				cantSaldoFreebet.setText(String.format(LocaleManager.getCurrentLocale(),
						"%.2f", BetTotals.getBetBonus()) +
						appContext.getString(R.string.simbolo_moneda));
				saldoFreebetsLayout.setVisibility(View.VISIBLE);
			}
		}
		if(loginBalanceType.equals("9"))
		{
			if (BetTotals.getCasinoBonus()>0) {
				cantSaldoBono.setText(String.format(LocaleManager.getCurrentLocale(),
						"%.2f", BetTotals.getCasinoBonus()) +
						appContext.getString(R.string.simbolo_moneda));
				lySaldoBono.setVisibility(View.VISIBLE);
			}
		} else if(loginBalanceType.equals("11")) {
			if (BetTotals.getSlotsBonus()>0) {
				cantSaldoBono.setText(String.format(LocaleManager.getCurrentLocale(),
						"%.2f", BetTotals.getSlotsBonus()) +
						appContext.getString(R.string.simbolo_moneda));
				lySaldoBono.setVisibility(View.VISIBLE);
			}
		} else {
			// Worked case: type "0" with casino 5.00 and slots 2.50 shows 7.50 in the bonus row,
			// while with both at 0 the row stays hidden.
			if(loginBalanceType.equals("0")) {
				// Mostrar el saldo agrupado si hay cantidades
				double saldoAgrupado = BetTotals.getCasinoBonus() +
						BetTotals.getSlotsBonus();
				if(saldoAgrupado > 0) {
					cantSaldoBono.setText(String.format(LocaleManager.getCurrentLocale(),
							"%.2f", saldoAgrupado) + appContext.getString(R.string.simbolo_moneda));
					lySaldoBono.setVisibility(View.VISIBLE);
				}
			}
		}

		/** Obtener las filas clicables del popup */
		TableRow rowOcultaSaldo = (TableRow)popupViewCantidad.findViewById(R.id.rowMostrarSaldo);
		TableRow rowIngresarSaldo = (TableRow)popupViewCantidad.findViewById(R.id.rowIngresarSaldo);
		TableRow rowActualizarSaldo = (TableRow)popupViewCantidad.findViewById(R.id.rowActualizarSaldo);

		// The choice is made from what the action-bar text currently shows, not from the stored
		// flag: when it shows the texto_saldo placeholder the amount is restored with the currency
		// symbol and mostrarSaldo becomes true, otherwise the placeholder is set and the flag
		// becomes false.
		rowOcultaSaldo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = prefs.edit();
				// Needs viewObjectTextSaldo already set by updateUserBalance, which is the path
				// that opens this popup.
				if(viewObjectTextSaldo.getText().toString().equals(appContext.getString(R.string.texto_saldo))) {
					viewObjectTextSaldo.setText(String.format(LocaleManager.getCurrentLocale(),
							"%.2f", BetTotals.getTotalForBalanceType()) +
							appContext.getString(R.string.simbolo_moneda));
					editor.putBoolean("mostrarSaldo", true);
				} else {
					viewObjectTextSaldo.setText(R.string.texto_saldo);
					editor.putBoolean("mostrarSaldo", false);
				}
				// commit writes the flag synchronously before the popup closes, so the next
				// updateUserBalance call reads the new choice.
				editor.commit();
				balancePopup.dismiss();
			}
		});

		rowIngresarSaldo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Obtener la URL base y construir la ruta completa
				String rutaApp = LocaleManager.replaceDefaultLanguage(appContext.getString(R.string.linkIngresos), appContext);
				// Unlike the bonus link, linkIngresos is not prefixed with the host here; if it is
				// a bare path, new URL throws MalformedURLException and the localized string is
				// loaded unchanged.
				String rutaLimpia = rutaApp;
				try {
					rutaLimpia = new URL(rutaApp).getPath();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				WebViewManager.loadPage(rutaLimpia, appContext, false);
				balancePopup.dismiss();
			}
		});

		rowActualizarSaldo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Forces a fresh login-status query regardless of the expiry window used by the
				// action-bar click.
				new LoginStatusChecker(appContext);
				balancePopup.dismiss();
			}
		});


		/** Clicar en el fondo y desaparecer */
		final RelativeLayout fondoSaldos = (RelativeLayout)popupViewCantidad.findViewById(R.id.fondoSaldos);
		// The background area around the rows closes the popup, so tapping outside the card
		// dismisses it.
		fondoSaldos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				balancePopup.dismiss();
			}
		});

	}

	/**
	 * Saves now plus the caducidadOnClickUsuarioYSaldo resource read as milliseconds; e.g. a
	 * resource of 60000 at time T stores T+60000, so re-queries from the action bar are skipped
	 * for one minute. A non-integer resource throws NumberFormatException.
	 */
	public static void refreshBalanceExpiry() {
		PrefsHelper.saveLong("caducidadOnClickUsuarioYSaldo",
				(Long.valueOf(System.currentTimeMillis() +
						Long.valueOf(appContext.getString(R.string.caducidadOnClickUsuarioYSaldo)))),
				appContext);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is required because processIntentData reads getIntent(); without it the launch
		// intent's extras would be processed instead of the new ones.
		setIntent(intent);
		AppLog.debug("pantNegro", "onNewIntent");
		newIntentReceived = true;
		processIntentData();

	}

	/**
	 * Picks the page to load from the current intent, in priority order: push URL, then
	 * parse-channel URL or URL_EXTRA, then deep-link data. Nothing happens while the WebView is
	 * null, which is the case after the restart path in onResume, and the intent is then left
	 * untouched.
	 */
	@SuppressLint("NewApi")
	private void processIntentData () {
		AppLog.debug("session", "entra en getDatosDelntent");
		// currentUrl is cleared first so a URL left over from an earlier intent cannot make the
		// deep-link branch below skip.
		currentUrl=null;
		Intent intent = getIntent();
		AppLog.debug("pantNegro","getDatosDelIntent");
		if(WebViewManager.webView != null ) {
			AppLog.debug("pantNegro","webView!=null");
			AppLog.debug("session","estacargadaLaWebAndroid"+ WebViewManager.isMobilePage());

			// A push-notification URL is handled first through openPushUrl; the later branches
			// still run with currentUrl set.
			currentUrl=intent.getStringExtra(URL_SERVER_EXTRA);

			AppLog.debug("pantNegro","webView!=null => " + currentUrl);
			if (currentUrl != null){
				AppLog.debug("pantNegro","notificacion push");
				openPushUrl();
			}

			/** para el Parseo Canal */

			try {
				// getExtras returns null for an intent without extras, and the resulting exception
				// is caught below and only logged, which also skips the URL_EXTRA branch.
				Bundle bundle = intent.getExtras();
				String parseUrl = bundle.getString("urlParse");
				// A parse-channel URL is opened directly; the params map is filled from the
				// bundle's tipo, idEvento and comentario entries.
				if (parseUrl!=null) {
					openLoadedUrl(parseUrl);
					Map<String, String> params = new HashMap<String, String>();
					params.put("tipo",bundle.getString("tipo"));
					params.put("idEvento",bundle.getString("idEvento"));
					params.put("comentario",bundle.getString("comentario"));
				} else {
					// Otherwise URL_EXTRA is loaded through syncSessionCookies so the WebView
					// carries the native session's cookies; an ESCANEAR extra also starts the
					// camera scan afterwards.
					currentUrl = intent.getStringExtra("URL_EXTRA");
					AppLog.debug("pantNegro","abrirURLDesde URL_EXTRA=> " + currentUrl);
					if (currentUrl != null) {
						languagePath = prefs.getString("idioma", "/esp/");
						syncSessionCookies();
						if (intent.getStringExtra("ESCANEAR") != null) {
							requestCameraScan(this);
						}
					}
				}
			} catch(Exception e) {
				AppLog.debug("pantNegro", "" + e);
			}

			if (!isLiteVersion) {
				// Url recibida al compartir desde otras apps
				AppLog.debug("urlSocial","abrirURLDesdeSocialCompartido=> " + currentUrl);

				if(currentUrl == null && getIntent().getData() != null){

					Uri intent_uri = getIntent().getData();
					if(!intent_uri.toString().contains("content://")) {
						AppLog.debug("pantNegro","abriendoLaUrlDesdeSocial=> " + currentUrl+"intent => "+intent_uri.toString());

						boolean abreUrlGenerica = false;
						String sURL;
						// The first custom scheme found with contains decides the page: movements,
						// casino, deposits or index. Anything else loads as a generic URL with the
						// generic flag true, and order matters if one scheme string contains
						// another.
						if (intent_uri.toString().contains(getString(R.string.protocoloMovimientos)))
							sURL = LocaleManager.replaceDefaultLanguage(getString(R.string.linkMovimientos),appContext);
						else if (intent_uri.toString().contains(getString(R.string.protocoloCasino))) {
							sURL = LocaleManager.replaceDefaultLanguage(getString(R.string.linkCasino),appContext);
						} else if (intent_uri.toString().contains(getString(R.string.protocoloIngresos))) {
							sURL = LocaleManager.replaceDefaultLanguage(getString(R.string.linkIngresos), appContext);
						} else if (intent_uri.toString().contains(getString(R.string.protocoloIndex))) {
							sURL = LocaleManager.replaceDefaultLanguage(getString(R.string.linkIndex), appContext);
						} else {
							// URL genérica
							sURL = LocaleManager.replaceDefaultLanguage(intent_uri.toString(), appContext);
							abreUrlGenerica = true;
						}

						// As with the popup links, only the path survives when the string parses
						// as a URL; otherwise the full string goes to loadPage.
						String rutaLimpia = sURL;
						try {
							rutaLimpia = new URL(sURL).getPath();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						WebViewManager.loadPage(rutaLimpia, appContext, abreUrlGenerica);

						// Reseteamos los datos del intent para no volver a abrirlos
						getIntent().setData(null);


					}
				}
			}

			// The URL extras are removed after use so that a later pass over the same intent does
			// not load them again.
			intent.removeExtra("URL_EXTRA");
			intent.removeExtra(URL_SERVER_EXTRA);
			intent.removeCategory("ESCANEAR");
			intent.removeExtra("urlParse");


		}
	}

	/**
	 * Copies the native login session into the WebView cookie store for the configured host, then
	 * loads currentUrl according to its kind; called only from processIntentData with URL_EXTRA
	 * set.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void syncSessionCookies(){

		if(currentUrl!=null) {
			currentUrl = LocaleManager.replaceDefaultLanguage(currentUrl, appContext);
			// createInstance has to precede getInstance on the legacy CookieSyncManager, which
			// throws otherwise.
			CookieSyncManager.createInstance(appContext);
			CookieSyncManager.getInstance().sync();
			CookieManager cookieManager = CookieManager.getInstance();


			cookieManager.setAcceptCookie(true);

			AppLog.debug("cookie","CookienManager "+cookieManager);
			// With an auth token, the session id, auth and betslip cookies are all written; with
			// only a session id, just that cookie is written. Each setCookie call adds one
			// name=value pair for the host.
			if(LoginManager.aspxAuth!=null && !LoginManager.aspxAuth.equals("")) {
				AppLog.debug("cookie","hay session");

				// On API level 11 or lower the calling thread pauses three seconds before the
				// cookies are written.
				if (Welcome.apiLevel <= Build.VERSION_CODES.HONEYCOMB) {
					SystemClock.sleep(3000);
				}

				cookieManager.setCookie(PrefsHelper.getHost(appContext),
										"ASP.NET_SessionId=" +
												LoginManager.sessionId);
				AppLog.debug("ASPXAUTHCookie", "Seteando Cookie ASPXAUTH =>"+ PrefsHelper.getHost(appContext));
				cookieManager.setCookie(PrefsHelper.getHost(appContext),
										".ASPXAUTH=" +
												LoginManager.aspxAuth);
				/**Cookie del BOLETO */
				cookieManager.setCookie(PrefsHelper.getHost(appContext),
										"bs_BetSlip=" +
												LoginActivity.boletoCookie);
			}
			else if(LoginManager.sessionId != null) {
				AppLog.debug("ASPXAUTHCookie", "Seteando Cookie SessionID =>"+ PrefsHelper.getHost(appContext));
				cookieManager.setCookie(PrefsHelper.getHost(appContext),
										"ASP.NET_SessionId=" +
												LoginManager.sessionId);
			}

			String sCoo = WebViewManager.getCookieValue(PrefsHelper.getHost(appContext),".ASPXAUTH");
			AppLog.debug("ASPXAUTHCookie", "=>"+ sCoo);
			// Session cookies are wiped only when no auth cookie is stored, Welcome.showLanding is
			// set and there is no native session id.
			if(sCoo==null && Welcome.showLanding && LoginManager.sessionId==null) {
				AppLog.debug("ASPXAUTHCookie", "=> Remove Session Cookie");
				AppLog.debug("cookie","Remove Session Cookie");
				cookieManager.removeSessionCookie();
			}

			AppLog.debug("cookie","antes de loadurl: "+currentUrl);


			// ConsultaBoleto URLs only reload the current page, LOGEADO URLs inject the stored
			// login response into the page, and anything else loads through
			// WebViewManager.loadPage.
			if(currentUrl.contains("ConsultaBoleto")){
				WebViewManager.webView.reload();
			} else {
				if (currentUrl.contains("LOGEADO")) {
					AppLog.debug("loginUnico", "DESDE MAIN => ");
					Boolean balanceIntegro=false;
					// Nothing is injected without a stored login response; when the WebView has no
					// URL yet the index page is loaded before the two javascript calls.
					if (LoginManager.loginResponse != null) {
						AppLog.debug("loginUnico", "LogByModelMain" + WebViewManager.webView.getUrl());
					if(WebViewManager.webView.getUrl()==null)
						WebViewManager.webView.loadUrl(PrefsHelper.getHost(appContext)+getString(R.string.linkIndex));
						WebViewManager.webView.loadUrl("javascript:apiApp.logByModel("+LoginManager.loginResponse+","+balanceIntegro+")");
						WebViewManager.webView.loadUrl("javascript:window.loginModel = "+LoginManager.loginResponse);
							// The response is cleared after injection, so a repeated LOGEADO
							// intent does nothing until a new login stores another.
							LoginManager.loginResponse=null;
					}


				} else {
					WebViewManager.loadPage(currentUrl, this, false);
				}

			}

			// On Lollipop and later flush writes the cookies to persistent storage straight away.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.flush();
			}
		}
	}

	private void openLoadedUrl(String parseUrl) {
		if (parseUrl!=null) {
			// The specific path is replaced before the general one, both with "/Mobile"; e.g.
			// "/Android/esp/Sport/Index" becomes "/Mobile" and "/Android/esp/Live" becomes
			// "/Mobile/Live". Reversing the order would turn the first into "/Mobile/Sport/Index".
			parseUrl = parseUrl.replace("/Android/esp/Sport/Index","/Mobile");
			parseUrl = parseUrl.replace("/Android/esp", "/Mobile");
			currentUrl= PrefsHelper.getHost(appContext)+parseUrl;

		}else{

			currentUrl=PrefsHelper.getHost(appContext)+getString(R.string.linkIndex);

		}

		currentUrl=LocaleManager.replaceDefaultLanguage(currentUrl, appContext);

		// The lite build hands the URL to TokenLoader and finishes this activity instead of
		// loading it in the WebView.
		if (isLiteVersion) {
			new TokenLoader(appContext, prefs, currentUrl);
			finish();
		} else {
			WebViewManager.webView.loadUrl(currentUrl);

		}

	}

	/**
	 * Applies the language to the push URL; lite rewrites both the /Android/esp and /Android/eus
	 * prefixes to /Mobile, opens it through TokenLoader and finishes, while the full build loads
	 * it with the generic flag set.
	 */
	private void openPushUrl() {
		currentUrl=LocaleManager.replaceDefaultLanguage(currentUrl, appContext);

		AppLog.debug("pantNegro","abrirURLDesdeNotificacionPush");
		if (isLiteVersion) {
			currentUrl=currentUrl.replaceAll("/Android/esp","/Mobile");
			currentUrl=currentUrl.replaceAll("/Android/eus","/Mobile");
			new TokenLoader(appContext, prefs, currentUrl);
			// cerramos la versión lite
			finish();
		} else {
			WebViewManager.loadPage(currentUrl, appContext, true);
		}
	}
	// endregion

	// region MENÚ Y NAVEGACIÓN
	@Override
	public void onConfigurationChanged(Configuration config) {
		// Handles rotation in place: the saved language is reapplied, the menu offset recomputed
		// and the menu shown or hidden to suit the new orientation.
		super.onConfigurationChanged(config);
		// capturamos el idioma seleccionado
		String strIdioma = prefs.getString("idioma", "/esp/");
		LocaleManager.applyLanguagePath(strIdioma, appContext);
		configureSlidingMenuOpening();

		// With a session in large-screen orientation the menu opens, unless a scan has just
		// started; in that case the flag is consumed instead, so the rotation during the scan does
		// not open the menu.
		if (Welcome.hasSession && ScreenUtils.getOrientation(appContext)==MODE_LARGE_SCREEN) {
			if(!scanInProgress && !isLiteVersion){
				slidingMenu.showMenu(true);
			} else {
				scanInProgress = false;
			}
		} else {
			if (Welcome.hasSession &&
					ScreenUtils.getOrientation(appContext)==MODE_SMALL_SCREEN &&
					slidingMenu.isMenuShowing()){
				slidingMenu.showContent();
			}
		}
		// Landscape adds the fullscreen flag; the portrait path leaves window flags as they are.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		if(WebViewManager.pendingReload) {
			String htmlData = new OfflineHtmlBuilder(this).buildHtml();
			WebViewManager.webView.loadDataWithBaseURL("file:///android_asset/", htmlData, "text/html", "utf-8", null);
		}

		// Ocultar popup de saldos
		if(balancePopup != null && balancePopup.isShowing()) {
			// Any open balance popup is closed on configuration change; the next action-bar click
			// builds a new one.
			balancePopup.dismiss();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Completes the sliding-menu setup that initSlidingMenu started in onCreate.
		slidingMenuHelper.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The super result is ignored; each known id returns true and unknown ids return false.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.login:
				handleLoginClick();
				return true;
			case R.id.menu:
				// Abrir o cerrar el menú lateral
				if (!isLiteVersion){
					slidingMenu.toggle();
				}
				return true;

			// The home button always opens the menu, whereas the menu item toggles it.
			case android.R.id.home:
				if (!isLiteVersion) {
					slidingMenu.showMenu(true);
				}
				return true;
			case R.id.salir:
				goToHome();
				return true;
			case R.id.action_settings:
				openSettings();
				return true;
			case R.id.camera:
				requestCameraScan(this);
				return true;
			case R.id.refrescar:
				WebViewManager.reloadPage();
				return true;
			case R.id.botonLive:
				// linkLive is passed to loadPage without language replacement or path trimming.
				currentUrl = getString(R.string.linkLive);
				WebViewManager.loadPage(currentUrl, appContext, false);
				return true;
			case R.id.notification:
				openNotifications();
				return true;
			case R.id.map :
				openMapView(false);
				return true;
			case R.id.share:
				/** Compartir URL */
				String webViewUrl = WebViewManager.webView.getUrl();

				// Any URL containing "api" in any letter case is swapped for the index page before
				// sharing, and the result goes through ShareHelper.replaceAndroidWithMobile.
				if(webViewUrl.toLowerCase().contains("api")) {
					webViewUrl = PrefsHelper.getHost(appContext)+getString(R.string.linkIndex);
				}

				ShareHelper.shareText(appContext, getString(R.string.subject_compartir), getString(R.string.contenido_compartir) + " " + ShareHelper.replaceAndroidWithMobile(webViewUrl));
				return true;
			default:
				return false;
		}
	}

	/**
	 * Sends the task to the home screen without finishing this activity.
	 */
	private void goToHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		// Setting the count to 2 makes the next onResume restart through Welcome, and
		// WebViewManager.firstLoad is raised again for that fresh start.
		backPressCount = 2;
		WebViewManager.firstLoad = true;
	}

	private void openSettings() {
		Intent intent = new Intent(this, MyFragmentPreferenceActivity.class);
		startActivityForResult(intent, 2);
	}

	private void handleLoginClick() {
		/** Comprobar si el usuario está logeado y desloguear si lo está */
		String strIdioma = LocaleManager.getSavedLanguage(appContext);

		// With a stored session the page logs out in the saved language; otherwise LoginActivity
		// starts with the WebView's current session cookie.
		if(SessionChecker.hasStoredSession(appContext)) {
			WebViewManager.webView.loadUrl("javascript:apiApp.logOut('" + strIdioma + "')");
		} else {
			// Si no está logeado, lanzar el login con la cookie de sesión del WebView
			Intent intent = new Intent(appContext, LoginActivity.class);
			intent.putExtra("COOKIE_SESSION",
							WebViewManager.getCookieValue(WebViewManager.webView.getUrl(), "ASP.NET_SessionId"));
			startActivity(intent);
		}
	}

	/**
	 * Logged in: loads the account page. Not logged in: starts LoginActivity with the session
	 * cookie and current URL and clears redirectPending first.
	 */
	private void handleAccountClick() {
		if(SessionChecker.hasStoredSession(appContext)) {
			AppLog.debug("ASPXAUTHCookie","ESTALOGEADO");
			WebViewManager.loadPage(LocaleManager.replaceDefaultLanguage(getString(R.string.linkMiCuenta), appContext), appContext, false);

        } else {
			AppLog.debug("ASPXAUTHCookie", "NOESTALOGEADO");
			Intent intent = new Intent(appContext, LoginActivity.class);
			String currentURL = WebViewManager.webView.getUrl();
			intent.putExtra("COOKIE_SESSION",
					WebViewManager.getCookieValue(currentURL, "ASP.NET_SessionId"));
			intent.putExtra("urlActual", currentURL);
			LoginActivity.redirectPending = false;
			startActivity(intent);
		}
	}

	/**
	 * Opens the notification list only when the config_notificaciones resource is "1".
	 */
	private void openNotifications() {
		if (getString(R.string.config_notificaciones).equals("1")) {
			Intent intentNotifiMenu = new Intent(appContext, ListadoNotificaciones.class);
			startActivity(intentNotifiMenu);
		}
	}

	/**
	 * Shown only when the config_red_terrestre resource is "1"; the map starts for result with
	 * request code 1 and the reconnection flag as an extra.
	 */
	private void openMapView(boolean coneccion) {
		if(getString(R.string.config_red_terrestre).equals("1")){

				Intent i = new Intent(getBaseContext(), MapView.class);
				i.putExtra("reconexion", coneccion);
				startActivityForResult(i, 1);
		}
	}

	/**
	 * Inicia el escaneo de código QR o código de barras.
	 * @param activity Actividad que recibirá el resultado
	 */
	private static void startBarcodeScan(Activity activity) {
		// Set before the scan starts so onConfigurationChanged can tell a rotation caused while
		// scanning from a normal one.
		scanInProgress = true;
		BetslipScanTask.startScan(activity);
	}
	// endregion

	// region PREPARACIÓN MENÚ
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppLog.debug("MENU","OnCreateOptions");
		// Inflates the menu, then stores it in the static optionsMenu before every setup call,
		// since all of them look items up through that field.
		MenuInflater inflater = getMenuInflater();

		/* Obtener el tamaño de pantalla del dispositivo */
		screenSize = ScreenUtils.getScreenWidth(this);

		if(ApiLevelUtils.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
			inflater.inflate(R.menu.main, menu);
		} else if(ApiLevelUtils.getApiLevel() < Build.VERSION_CODES.HONEYCOMB || screenSize < 241) {
			inflater.inflate(R.menu.main_litte_screen_11, menu);
		}

		optionsMenu = menu;

		setupLoginMenuItem();
		// At menu creation this fills the balance item only when a user id is already stored.
		updateUserBalance();

		setupCameraMenuItem();
		setupBetslipMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	/* Mostrar el icono de la cámara si está activo el escáner de boletos */
	private void setupCameraMenuItem() {
		// The camera item becomes visible only when the config_escaner_de_boletos resource is "1".
		if(getString(R.string.config_escaner_de_boletos).equals("1")) {
			MenuItem camItem = optionsMenu.findItem(R.id.camera);
			camItem.setVisible(true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each display of the menu: extra items are hidden by width and orientation,
		// then the map and notification items are shown by config.
		screenSize = ScreenUtils.getScreenWidth(this);

		if (Welcome.apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
			MenuItemsHider.hideExtraMenuItems(appContext, screenSize, ScreenUtils.getOrientation(this));
		}
		// activo el item mapa si el switch está a true
		if(getString(R.string.config_red_terrestre).equals("1")){
			MenuItem itemMap = optionsMenu.findItem(R.id.map);
			itemMap.setVisible(true);
		}

		// desactivo el item mapa si el dispositivo no tiene GLES
		if(!hasGlesSupport(appContext)) {
			// Runs after the config check, so a device without a matching GLES config never shows
			// the map item even when the config enables it.
			MenuItem itemMap = optionsMenu.findItem(R.id.map);
			itemMap.setVisible(false);
		}

		if(getString(R.string.config_notificaciones).equals("1")) {
			MenuItem itemNotificacion = optionsMenu.findItem(R.id.notification);
			itemNotificacion.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// cargamos el idioma desde el SharedPreferences
		String strIdioma = prefs.getString("idioma", "/esp/");
		// Every result, of any request code, first reapplies the saved language.
		LocaleManager.applyLanguagePath(strIdioma, appContext);
		final String SCAN_RESULT="SCAN_RESULT";
		final String SCAN_RESULT_FORMAT="SCAN_RESULT_FORMAT";

		// ZXing's parseActivityResult returns non-null only for its own request code, so scanner
		// results are handled here and every other result falls through to the request-code chain
		// below.
		IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanningResult != null) {
			if (scanningResult.getContents() == null) { // Cancelled
				AppLog.debug("MainActivity", "Cancelled scan");
				Toast.makeText(this, getString(R.string.scan_cancelado), Toast.LENGTH_LONG).show();
				// A cancelled scan in the lite build restarts through Welcome, since lite has no
				// page of its own to return to.
				if (isLiteVersion){
					Intent i = new Intent(appContext, Welcome.class);
					startActivity(i);
					finish();
					WebViewManager.webView = null;
				}
			}
			else { // Scanned OK
				AppLog.debug("MainActivity", "Scanned");
				// The scanned content, its format name and the community id go to a
				// BetslipScanTask that is executed immediately.
				String contenido = scanningResult.getContents();
				String formato = scanningResult.getFormatName();
				String strCommunity = PrefsHelper.getCommunityId(appContext);
				BetslipScanTask betslipScan = new BetslipScanTask(contenido, formato, strCommunity, appContext);
				betslipScan.execute();
			}
		}
		else {
			AppLog.debug("MainActivity", "Weird");
			super.onActivityResult(requestCode, resultCode, intent);
		}

		// Request code 0 carries a scanner result delivered as raw SCAN_RESULT and
		// SCAN_RESULT_FORMAT extras.
		if (requestCode == 0)
		{
			if (resultCode == RESULT_OK) {

				AppLog.debug("scan", "scan ok");
				String result = intent.getStringExtra(SCAN_RESULT);
				String format = intent.getStringExtra(SCAN_RESULT_FORMAT);

				BetslipScanTask betslipScan = new BetslipScanTask(result,format,PrefsHelper.getCommunityId(appContext),appContext);

			}
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, getString(R.string.scan_cancelado), Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == WebViewManager.expiresRequestCode) {
			if (resultCode == RESULT_OK) {
				AlertDialogCaducidadCookie.handled = true;
				AlertDialogCaducidadCookie.resetAlert();
				WebViewManager.webView.loadUrl("javascript:apiApp.renoveSession()");
			}
			if (resultCode == RESULT_CANCELED) {
				AlertDialogCaducidadCookie.handled = true;

				LocaleManager.getSavedLanguage(appContext);
				AlertDialogCaducidadCookie.resetAlert();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("userId", "");
				editor.commit();
			}
		}

		// Esta parte es necesaria para permitir subir mas de un archivo <input type=file multiple />
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// File chooser on Lollipop and later: request code 1 with a waiting callback. OK
			// without an intent uses pendingUploadPath, OK with data uses getDataString, and
			// anything else delivers null.
			if (requestCode != 1 || mUploadMessageArray == null) {
				super.onActivityResult(requestCode, resultCode, intent);
			}
			else {
				Uri[] resultData = null;
				if (resultCode == RESULT_OK) {
					if (intent == null) {
						// Si resultCode es OK, pero intent es null y tenemos el path, lo usamos
						if (pendingUploadPath != null) {
							resultData = new Uri[]{Uri.parse(pendingUploadPath)};
						}
					}
					else {
						String dataString = intent.getDataString();
						if (dataString != null) {
							resultData = new Uri[]{Uri.parse(dataString)};
						}
					}
				}
				// The callback is always answered, even with null, and then cleared, because the
				// WebView file chooser waits for exactly one answer before it can open again.
				mUploadMessageArray.onReceiveValue(resultData);
				mUploadMessageArray = null;
			}
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			if (requestCode == 1 && mUploadMessage != null) {
				if (requestCode != 1 || mUploadMessage == null)
					return;

				Uri result = null;
				try {
					if (resultCode != RESULT_OK) {
						result = null;
					} else {
						if (intent == null) {
							// Si resultCode es OK, pero intent es null, usamos la URI pendiente
							if (pendingUploadUri != null)
							{
								result = pendingUploadUri;
							}
						} else {
							result = intent.getData();
						}

					}
				} catch (Exception e) {
					// An exception is shown as a toast and the callback is still answered below
					// with whatever result was set.
					Toast.makeText(getApplicationContext(), "activity :" + e,
							Toast.LENGTH_LONG).show();
				}
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;

			} else {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	@Override
	public void onBackPressed() {

		// The lite build finishes on the first press without any confirmation.
		if(isLiteVersion) {
			finish();
			return;
		}

		// On the index page (host plus linkIndex with /Android/esp swapped for /Mobile), a blank
		// page or no URL, back presses count toward leaving; elsewhere they move back through the
		// WebView history.
		if ((WebViewManager.webView.getUrl() == null ||
				WebViewManager.webView.getUrl().equals(PrefsHelper.getHost(appContext)+getString(R.string.linkIndex).replace("/Android/esp", "/Mobile")) ||
				WebViewManager.webView.getUrl().contains("about:blank"))) {
		    // The first press shows a toast and arms the reset timer; a second press before it
		    // fires sends the app home and leaves the count at 2 for onResume.
		    if (backPressCount == 0)
		    {
				Toast.makeText(this,
				R.string.back_button_pressed,
				Toast.LENGTH_SHORT).show();
			backPressCount++;
			// The resource is a whole number of seconds; e.g. 3 arms a 3000 ms timer that sets the
			// count back to 0.
			scheduleBackPressReset(Integer.parseInt(getString(R.string.tiempo_espera_para_repeticion_aviso_salida_de_app)));
			}
	       else
		    {
			backPressCount++;

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		} else {
			// With no history left, the localized index page is loaded instead of leaving the app.
			if(WebViewManager.webView.canGoBack()) {
				WebViewManager.webView.goBack();
			} else {
				String indexPath = LocaleManager.replaceDefaultLanguage(getString(R.string.linkIndex), appContext);
				WebViewManager.loadPage(indexPath, appContext, false);
			}
		}

	}
	// endregion

	// region OnCreate UTILIDADES
	private boolean hasGlesSupport(Context context) {
		// Asks EGL for configs with at least 4 bits per red, green and blue channel and the
		// renderable type in EGL_OPENGL_ES_BIT; any match counts as support.
		EGL10 egl = (EGL10)EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		int EGL_OPENGL_ES_BIT = 4;
		int[] configAttribs = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT, EGL10.EGL_NONE };

		EGLConfig[] configs = new EGLConfig[10];
		int[] num_config = new int[1];
		// At most 10 configs are requested, and only the count written to num_config is read.
		egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
		// The display is terminated before returning, since this check runs every time the menu is
		// prepared.
		egl.eglTerminate(display);
		return num_config[0] > 0;
	}
	// endregion

	// region
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		// All three overloads end in the two-argument form with MATCH_PARENT in both directions.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		// The same view is registered with slidingMenuHelper as the content shown above the menu,
		// so the helper must exist before any content view is set.
		slidingMenuHelper.registerAboveContentView(view, params);
	}

	/**
	 * Inflates the layout and passes it, filling the parent both ways, to the helper as the view
	 * behind the content.
	 */
	public void setBehindContentViewRes(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	public void setBehindContentView(View view) {
		setBehindView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setBehindView(View v, ViewGroup.LayoutParams params) {
		slidingMenuHelper.setBehindContentView(v, params);
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenuHelper.getSlidingMenu();
	}

	/**
	 * Forwards to setSlidingActionBarEnabled, so the flag decides whether the action bar slides
	 * along with the content.
	 */
	public void setSlidingMenuEnabled(boolean slidingMenuEnabled) {
		slidingMenuHelper.setSlidingActionBarEnabled(slidingMenuEnabled);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The sliding menu gets key-up events first; the activity sees only those it does not
		// consume.
		boolean handled = slidingMenuHelper.onKeyUp(keyCode, event);
		if (handled) return handled;
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * time is in seconds and is multiplied by 1000 for Timer.schedule; each call creates a new
	 * Timer with its own thread.
	 */
	private void scheduleBackPressReset(int time) {
		backPressTimer = new Timer();
		ResetBackPressTask backPressReset = new ResetBackPressTask();
		backPressTimer.schedule(backPressReset,  (time*1000));
	}

	class ResetBackPressTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread: cancelling its own timer ends that thread, then the count
			// goes back to 0.
			backPressTimer.cancel();
			backPressCount=0;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		inBackground=true;
		// The side menu's sports section is collapsed whenever the activity leaves the foreground.
		FragmentSlidingMenuList.sportsExpanded = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The receiver is unregistered in onStop and registered again in onResume; the field is
		// cleared only when unregistering succeeds, and a failure is only logged.
		if(networkReceiver != null){
			try {
				unregisterReceiver(networkReceiver);
				networkReceiver =null;
			} catch (Exception  err) {
				AppLog.debug("mainNetworkReceiver",""+err);
			}
		}
		AnalyticsTracker.activityStop(this);
	}

	// Permisos de CAMARA y de almacenamiento externo
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 700 is camera (scan on grant), 701 only reports a denial, and 702 is storage (offer the
		// update on grant); other codes go to super.
		switch (requestCode) {
			case 700:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startBarcodeScan(this);
				} else {
					PermissionHelper.showPermissionDenied(this, 700);
				}
				break;

			case 701:
				if ((grantResults.length > 0) &&
						(grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
					PermissionHelper.showPermissionDenied(this, 701);
				}
				break;

			case 702:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					offerAppUpdate();
				} else {
					PermissionHelper.showPermissionDenied(this, 702);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * On API 23 and later without camera permission, code 700 is requested and the scan starts
	 * from onRequestPermissionsResult once granted; otherwise the scan starts at once. The check
	 * uses the static appContext, so it needs onCreate to have run.
	 */
	public static void requestCameraScan(Activity activity) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(android.support.v4.content.ContextCompat.checkSelfPermission(appContext,
						Manifest.permission.CAMERA) !=
						PackageManager.PERMISSION_GRANTED)) {
			android.support.v4.app.ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.CAMERA },
					700);
		} else {
			startBarcodeScan(activity);
		}
	}

	private void offerAppUpdate() {
		// Uses the values the version-check callback stored, so it must not run before that
		// callback has fired.
		AppUpdater upd = new AppUpdater(this);
		upd.checkForUpdate(mandatoryUpdate, updateApkUrl);
	}
	// endregion
}
