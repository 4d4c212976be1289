package com.fensaren.kirolbet.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.broadcastReceiver.AlertDialogHelper;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.crypto.Encryptor;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Login screen. Cookies, current URL, preferences and user agent are kept in public static fields,
 * so they outlive this instance. Every onCreate overwrites them from the launching intent, and an
 * absent extra leaves null.
 */
public class LoginActivity extends android.support.v7.app.AppCompatActivity {

	// BroadcastReceiver para cuando cambie la conectividad.
	private BroadcastReceiver networkReceiver;

	// Referencia a esta actividad
	private Activity activity;

	// Vista recordar password
	private CheckBox rememberCheckBox;

	// Valor de la cookie de sesión
	public static String sessionCookie;

	// Variable con el valor de la cookie del boleto actual si lo hay
	public static String boletoCookie;

	public static String currentUrl;
	private String loginErrorMessage; //Mensaje de error recibido en el intent

	public static SharedPreferences preferences;

	public static String userAgent;

	public static boolean redirectPending = false;
	public static boolean usingFallbackWebView = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		setContentView(R.layout.activity_login_screen);
		
		// Cargamos la referencia al activity  
		this.activity = LoginActivity.this;

		// Must be assigned before onResume reads the saved user, password and flags. The static
		// field is replaced on every creation.
		preferences = activity.getSharedPreferences("KJ_USER_PREFS", activity.MODE_PRIVATE);

		// Nothing is returned here. Any URL reaches the app only through the page's
		// ANDAPPINTERFACE object, and nothing is sent when no shared WebView exists yet.
		requestLocationFromWebView();

		
		// Recuperamos los parametros pasados en el intent
		Intent i = getIntent();

		// Almacenamos los datos pasados en el Extra
		sessionCookie = i.getStringExtra("COOKIE_SESSION");
		// getStringExtra gives null for a missing extra, so these statics can be null after a
		// launch without them.
		boletoCookie = i.getStringExtra("COOKIE_BOLETO");
		enteredUser = i.getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");

		currentUrl = i.getStringExtra("urlActual");
		// Read before initViews, which shows this text as an alert when it is present.
		loginErrorMessage = i.getStringExtra("mensajeError");

		// Tells the first onResume after onCreate not to reset the form. Later resumes, such as
		// returning from the loading screen, show the form again.
		justCreated = true;
		
		// A redirect left pending from an earlier instance is dropped when this screen is created
		// again.
		if (redirectPending) {
			redirectPending = false;
		}
        

		// Registramos el receiver general (control de la conectividad)
		if (networkReceiver == null) {
			networkReceiver = ConnectivityReceivers.loginConnectivityReceiver();
			IntentFilter filter = ConnectivityReceivers.getConnectivityFilter();
			registerReceiver(networkReceiver, filter);
		}
		
		// Cargamos las vistas del layout
		initViews();

		// Agregarmos los escuchadores a los eventos correspondientes de las
		// distintas vistas del Layout
		setupListeners();

		hideSoftInput();

		// With no shared WebView, a throwaway one is built only to read the default user agent,
		// and usingFallbackWebView records that case.
		if (WebViewManager.webView == null) {
			LoginActivity.userAgent = new WebView(this).getSettings().getUserAgentString();
			usingFallbackWebView = true;
		} else {
			LoginActivity.userAgent = WebViewManager.webView.getSettings().getUserAgentString();
		}
	}

	/**
	 * Lanza en el WebView el JS que devuelve la URL actual a la interfaz de la app
	 */
    private void requestLocationFromWebView() {
		if (WebViewManager.webView != null) {
			WebViewManager.webView.loadUrl(
					"javascript:window.ANDAPPINTERFACE.getLocation(window.location.href);");
		}
	}
	
	/**
	 * Inicaliazar las vistas con los elementos del Layout
	 */
	private void initViews() {
		// Usuario
		userEditText = (EditText) findViewById(R.id.user);
		FontHelper.applyTypeface(userEditText, activity, getString(R.string.fuente_normal));

        // Login
		passwordEditText = (EditText) findViewById(R.id.password);
        FontHelper.applyTypeface(passwordEditText, activity, getString(R.string.fuente_normal));

		// Ocultar la password
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());


		// Recordar pass
		recoverPasswordView = findViewById(R.id.recordar_pass);
        FontHelper.applyTypeface(recoverPasswordView, activity, getString(R.string.fuente_normal));

		// No tienes cuenta?
		registerTextView = (TextView) findViewById(R.id.noTienesCuenta);
		// The trailing space separates the two coloured parts, and the whole TextView acts as the
		// register link.
		applyTwoColorText(registerTextView,getString(R.string.sinCuenta) + " ",getString(R.string.botonRegistrar),this);

        FontHelper.applyTypeface(registerTextView, activity, getString(R.string.fuente_negrita_italica));


		// Iniciar sesión
		loginLabelView = findViewById(R.id.textoEntrar);
        FontHelper.applyTypeface(loginLabelView, activity, getString(R.string.fuente_normal));
		
		// Vista formulario de login
		loginFormView = findViewById(R.id.login_form);
		
		// Vista estado login
		loginStatusView = findViewById(R.id.login_status);
		
		// mensaje estado login
		loginStatusMessage = (TextView) findViewById(R.id.login_status_message);

		// Cancelar login
		cancelLoginView = (TextView) findViewById(R.id.cancelarLogin);
		// OR-ing keeps the existing paint flags and only adds the underline.
		cancelLoginView.setPaintFlags(cancelLoginView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// Shown only when the launching intent carried "mensajeError".
		if(loginErrorMessage != null)
			AlertDialogHelper.showAlert(getString(R.string.tituloAlertLogin),loginErrorMessage,activity);

	}

    private void setupListeners() {
        // Para que el boton done del teclado se vincule al boton iniciar
		// sesión
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the form's own action id and IME_NULL, which a hardware Enter key sends,
                // start the login. Returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Control del clic del boton de iniciar sesión
        View signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftInput(); 	        	
	        	attemptLogin();
            }

        });

        // Control del clic de La opción recuperar password
        recoverPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens MainActivity on a fixed resource URL, not on the user's current host.
                Intent i = new Intent(activity, MainActivity.class);
                String extra = getString(
                        R.string.linkRecuperarPass);
                i.putExtra("URL_EXTRA", extra);

                // Iniciamos la actividad MainActivity
                startActivity(i);


            }
        });

		// Control del clic de La opción Registrate
		registerTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                Intent i = new Intent(activity, MainActivity.class);
                String extra = getString(
                        R.string.linkRegistrate);
                i.putExtra("URL_EXTRA", extra);

                // Iniciamos la actividad MainActivity
                startActivity(i);


			}
		});

		// Control del clic de La opción cancelar login
		cancelLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                // Mostrar de nuevo el formulario de login
                AppLog.log("login","onClickCancel");
				// Only brings the form back into view.
				showProgress(false);
			}
		});
    }

	@Override
	protected void onResume() {
		super.onResume();

		if(!justCreated) {
            // Mostrar de nuevo el formulario de login
            showProgress(false);

        }
        justCreated = false;



    	
    	// Checkbox para recordar usuario y contraseña
		rememberCheckBox = (CheckBox) findViewById(R.id.checkBoxRecordar);
        FontHelper.applyTypeface(rememberCheckBox, activity, getString(R.string.fuente_normal));

    	
		// Recuperar el usuario guardado
		restoreUsername();

		// Si esta activada el login automatico mostramos el cuadro de seleccion
		if (readAutoLoginPreference().equals("1")) {
			
			// Mostramos el checkbox
			showRememberCheckBox();
			
			// The password is restored only when both autologin and remember-me are "1".
			if (this.readRememberMePreference().equals("1")) {
				
				// Activamos el Checkbox
				rememberCheckBox.setChecked(true);

				restorePassword();

			}
		} else {
			// Ocultamos el checkbox
			hideRememberCheckBox();
		}
	}

	private void restoreUsername() {

        String savedUser = preferences.getString("usr","");
        userEditText.setText(savedUser);
    }

	private void restorePassword() {
		try {
			// Decryption errors are only printed, leaving the password field as it was.
			String encriptedPwd = preferences.getString("pwd","");
			String savedPwd = Encryptor.decrypt(encriptedPwd);

			passwordEditText.setText(savedPwd);

		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void showRememberCheckBox() {
		rememberCheckBox.setVisibility(View.VISIBLE);
	}
	
	private void hideRememberCheckBox() {
		// INVISIBLE keeps the checkbox's layout space, unlike GONE.
		rememberCheckBox.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();

		AnalyticsTracker.activityStop(this);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		
		if (networkReceiver != null) {
			// The field is cleared only when unregistering succeeds. A failure is logged and the
			// reference is kept.
			try {
				 unregisterReceiver(networkReceiver);
				networkReceiver = null;
			} catch (Exception e) {
			 AppLog.log("loginExc",""+ e);

			}
		}

	}

	// Values for user and password at the time of the login attempt.
	private String enteredUser;
	private String enteredPassword;
	
	// UI references.
	private EditText userEditText;
	private EditText passwordEditText;
	
	private View loginFormView;
	private View loginStatusView;
	private View recoverPasswordView;
	private TextView registerTextView;
	private View loginLabelView;
	private TextView loginStatusMessage;
	private TextView cancelLoginView;
	private boolean justCreated = false;

	
	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (missing user or password), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {

		
		// Reset errors.
		userEditText.setError(null);
		passwordEditText.setError(null);
		
		// Store values at the time of the login attempt.
		enteredUser = userEditText.getText().toString();
		enteredPassword = passwordEditText.getText().toString();
		
		// The password is checked before the user, so when both are empty the focus ends on the
		// user field, which is the first one in the form.
		boolean cancel = false;
		View focusView = null;
		
		// Check that the user entered a password.
		if (TextUtils.isEmpty(enteredPassword)) {
			passwordEditText.setError(getString(R.string.errorPasswordRequired));
			focusView = passwordEditText;
			cancel = true;
		} 

		// Check that the user entered a user name.
		if (TextUtils.isEmpty(enteredUser)) {
			userEditText.setError(getString(R.string.errorUsuarioRequired));
			focusView = userEditText;
			cancel = true;
		} 
		
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {

			// Hide the login form and perform the user login attempt.
			showProgress(true);

            // Lanzar la pantalla de carga
            startActivity(new Intent(this, AlertDialogLoading.class));

			// The instance is not stored. The constructor gets the remember flag and the entered
			// credentials.
			new LoginManager(this,this,rememberCheckBox.isChecked(),enteredUser,enteredPassword,false);
			hideSoftInput();
		}
	}


	private String readRememberMePreference() {
		
		
		return preferences.getString(
				"recordarme", "0");
	}
	
	private String readAutoLoginPreference() {
		
		
		return preferences.getString(
				"autologin", "0");
	}

	@Override
	public void onBackPressed() {
		// The loading screen is closed through its static instance, only when one is set.
		super.onBackPressed();

		// Cerrar la ventana de carga si estuviera abierta
        if (AlertDialogLoading.instance !=null)
            AlertDialogLoading.instance.finish();
    }

	/**
	 * Hides or shows the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {

		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade
		// the login form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// The form is made visible first so a fade back in can be seen. The final visibility
			// is set when the animation ends. For example, show=true fades to alpha 0 and then
			// sets GONE, while show=false fades to 1 and stays VISIBLE.
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			
			loginFormView.setVisibility(View.VISIBLE);
			loginFormView.animate().setDuration(shortAnimTime)
				.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {

						loginFormView.setVisibility(show ? View.GONE
								: View.VISIBLE);
					}
				});
			
		} else {
			
			// Older APIs switch the visibility at once, without animation.
			loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);


		}
	}

	/**
	 * Cuando se lance la actividad que se oculte el teclado virtual.
	 */
	private void hideSoftInput() {
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Example: "Sin cuenta? " (12 chars) plus "Registrate" (10) colours 0–12 and 12–22.
	 * EXCLUSIVE_EXCLUSIVE spans do not grow over text inserted at their edges.
	 */
	private static void applyTwoColorText(TextView textView, String firstPart, String secondPart, Context context) {
		Spannable spannable = new SpannableString(firstPart + secondPart);

		spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_textos_login)), 0, firstPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_boton_registrate_login)), firstPart.length(), firstPart.length() + secondPart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(spannable);

	}
}
