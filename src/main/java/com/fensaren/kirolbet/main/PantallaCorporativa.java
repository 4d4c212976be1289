/*
 * Lets the user pick one of five communities from buttons in the layout and then moves on to the
 * next screen. onCreate sets up a custom action bar, reads the desdeTutorial and urlParse extras
 * into fields, applies typefaces to each section and wires the button listeners, in that order.
 * When the community file is missing, a button shows a toast and reloads communities while staying
 * here. Otherwise it switches the stored community if it differs, marks the tutorial as done,
 * opens the screen chosen by the extras and finishes. The back button is disabled, so leaving
 * normally goes through a button.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CommunitiesLoader;
import com.fensaren.kirolbet.managers.CommunitySwitcher;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.welcome.Welcome;

import org.json.JSONException;

public class PantallaCorporativa extends android.support.v7.app.AppCompatActivity {
	
	

	// Indica si se lanza la clase desde el Tutorial.
	private String fromTutorial;
	// Comunidad seleccionada actualmente.
	private String selectedCommunity;
	
	/**
	 * Both context and activity are set to this activity in onCreate; preferences comes from
	 * PrefsHelper and is used by markTutorialDone and handed to CommunitiesLoader.
	 */
	private Context context;
	private Activity activity;
	private SharedPreferences preferences;
	
	// Barra de acciones
	private android.support.v7.app.ActionBar actionBar;
	
	/** Identificadores de comunidad autonoma **/
	private String codeEuskadi = "1";
	/**
	 * Along with codeEuskadi, these ids are compared with the stored community id and passed to
	 * selectCommunity, one per layout button, button1 to button5 in the order Euskadi, Navarra, La
	 * Rioja, Canarias, Estatal.
	 */
	private String codeNavarra = "2";
	private String codeLaRioja = "5";
	private String codeCanarias = "9";
	private String codeEstatal = "7";

	// Controlar si hay que redirigir a una sección de la web
	private String urlParse;
	/**
	 * Set only when the intent carries a urlParse extra; in the non-tutorial path it sends the
	 * user to MainActivity with that URL instead of Welcome.
	 */
	private boolean hasUrlParse = false;
	
	
	/**
	 * readIntentExtras must run before setupButtonClickListeners, since any click ends in
	 * continueAfterSelection, which calls equals on fromTutorial and would fail on a null field.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pantalla_corporativa);

		this.activity = PantallaCorporativa.this;
		this.context = this;

		preferences = PrefsHelper.getPrefs(context);
		
		// Establecemos la barra de títulos
		setupActionBar();
		readIntentExtras();

		setupCommunitySections();

		setupButtonClickListeners();

	}

	/**
	 * Replaces the default title with the custom_actionbar_corporativa layout; hiding the title,
	 * logo and home icon leaves only that view, and elevation 0 removes the bar's shadow.
	 */
	private void setupActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setCustomView(R.layout.custom_actionbar_corporativa);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setElevation(0.0F);

	}

	/**
	 * Only typefaces and button background alpha are set here; the click handling lives in
	 * setupButtonClickListeners.
	 */
	private void setupCommunitySections() {
		styleSelectTitle();
		styleEuskadiSection();
		styleNavarraSection();
		styleLaRiojaSection();
		styleCanariasSection();
		styleEstatalSection();
		styleHazloGrandeTitle();
	}

	private void styleSelectTitle() {
		TextView tituloSelecciona = (TextView) findViewById(R.id.tituloSelecciona);
		FontHelper.applyTypeface(tituloSelecciona, context, getString(R.string.fuente_intermedia_italica));
	}

	private void styleEuskadiSection() {
		View button1 = findViewById(R.id.button1);
		// Drawable alpha runs from 0 to 255, so 200 leaves the button background about 78 percent
		// opaque; every community button gets the same value.
		button1.getBackground().setAlpha(200);
		TextView tituloEuskadi = (TextView) findViewById(R.id.tituloComunidadEuskadi);
		TextView textoEuskadi = (TextView) findViewById(R.id.textoComunidadEuskadi);
		TextView hostEuskadi = (TextView) findViewById(R.id.hostComunidadEuskadi);
		TextView verApuestasEuskadi = (TextView) findViewById(R.id.verApuestasEuskadi);
		FontHelper.applyTypeface(tituloEuskadi, context, getString(R.string.fuente_negrita_doble_italica));
		FontHelper.applyTypeface(textoEuskadi, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(hostEuskadi, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(verApuestasEuskadi, context, getString(R.string.fuente_normal_italica));
	}

	private void styleNavarraSection() {
		View button2 = findViewById(R.id.button2);
		button2.getBackground().setAlpha(200);
		TextView tituloNavarra = (TextView) findViewById(R.id.tituloComunidadNavarra);
		TextView textoNavarra = (TextView) findViewById(R.id.textoComunidadNavarra);
		TextView hostNavarra = (TextView) findViewById(R.id.hostComunidadNavarra);
		TextView verApuestasNavarra = (TextView) findViewById(R.id.verApuestasNavarra);
		FontHelper.applyTypeface(tituloNavarra, context, getString(R.string.fuente_negrita_doble_italica));
		FontHelper.applyTypeface(textoNavarra, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(hostNavarra, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(verApuestasNavarra, context, getString(R.string.fuente_normal_italica));
	}

	private void styleLaRiojaSection() {
		View button3 = findViewById(R.id.button3);
		button3.getBackground().setAlpha(200);
		TextView tituloLaRioja = (TextView) findViewById(R.id.tituloComunidadLaRioja);
		TextView textoLaRioja = (TextView) findViewById(R.id.textoComunidadLaRioja);
		TextView hostLaRioja = (TextView) findViewById(R.id.hostComunidadLaRioja);
		TextView verApuestasLaRioja = (TextView) findViewById(R.id.verApuestasLaRioja);
		FontHelper.applyTypeface(tituloLaRioja, context, getString(R.string.fuente_negrita_doble_italica));
		FontHelper.applyTypeface(textoLaRioja, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(hostLaRioja, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(verApuestasLaRioja, context, getString(R.string.fuente_normal_italica));
	}

	private void styleCanariasSection() {
		View button4 = findViewById(R.id.button4);
		button4.getBackground().setAlpha(200);
		TextView tituloCanarias = (TextView) findViewById(R.id.tituloComunidadCanarias);
		TextView textoCanarias = (TextView) findViewById(R.id.textoComunidadCanarias);
		TextView hostCanarias = (TextView) findViewById(R.id.hostComunidadCanarias);
		TextView verApuestasCanarias = (TextView) findViewById(R.id.verApuestasCanarias);
		FontHelper.applyTypeface(tituloCanarias, context, getString(R.string.fuente_negrita_doble_italica));
		FontHelper.applyTypeface(textoCanarias, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(hostCanarias, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(verApuestasCanarias, context, getString(R.string.fuente_normal_italica));
	}

	private void styleEstatalSection() {
		View button5 = findViewById(R.id.button5);
		button5.getBackground().setAlpha(200);
		TextView tituloEstatal = (TextView) findViewById(R.id.tituloComunidadEstatal);
		TextView textoEstatal = (TextView) findViewById(R.id.textoComunidadEstatal);
		TextView hostEstatal = (TextView) findViewById(R.id.hostComunidadEstatal);
		TextView verApuestasEstatal = (TextView) findViewById(R.id.verApuestasEstatal);
		FontHelper.applyTypeface(tituloEstatal, context, getString(R.string.fuente_negrita_doble_italica));
		FontHelper.applyTypeface(textoEstatal, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(hostEstatal, context, getString(R.string.fuente_normal_italica));
		FontHelper.applyTypeface(verApuestasEstatal, context, getString(R.string.fuente_normal_italica));
	}

	private void styleHazloGrandeTitle() {
		TextView hazloGrande = (TextView) findViewById(R.id.hazloGrandeCorporativa);
		FontHelper.applyTypeface(hazloGrande, context, getString(R.string.fuente_negrita_italica));
	}

	/**
	 * Nothing is refreshed on resume, so selectedCommunity keeps the value read in
	 * setupButtonClickListeners.
	 */
	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Recuperar las variable obtenidas en el Intent creado
	 */
	private void readIntentExtras() {

		// Recuperamos la información pasada en el intent
		Bundle extras = getIntent().getExtras();

		//si se ha pasado como extra el valor del tutorial de bienvenida lo recuperamos
		if( extras != null ){
			// A missing key yields null, which is turned into "false"; continueAfterSelection
			// tests equals("true"), so any other value behaves like not coming from the tutorial.
			this.fromTutorial = extras.getString("desdeTutorial");

			if(fromTutorial == null)
				fromTutorial = "false";

			this.urlParse = extras.getString("urlParse");

			// An empty urlParse string still counts, since only null leaves hasUrlParse false.
			if(urlParse != null){
				hasUrlParse = true;
			}

		} else {
			
			// Without extras urlParse stays null and hasUrlParse false, so a non-tutorial
			// selection goes to Welcome.
			this.fromTutorial = "false";
			
		}
	}

	private void setupButtonClickListeners() {
		RelativeLayout button1 = (RelativeLayout) findViewById(R.id.button1);
		RelativeLayout button2 = (RelativeLayout) findViewById(R.id.button2);
		RelativeLayout button3 = (RelativeLayout) findViewById(R.id.button3);
		RelativeLayout button4 = (RelativeLayout) findViewById(R.id.button4);
		RelativeLayout button5 = (RelativeLayout) findViewById(R.id.button5);

		// Read once here rather than on each click; every click that gets past the file check
		// finishes the activity, so no second comparison is made against a value switched on this
		// screen.
		selectedCommunity = PrefsHelper.getCommunityId(context);

		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// When ElegirComunidad.communityFileExists reports false, no community is switched
				// and the screen stays open for another tap: the toast tells the user, and a new
				// CommunitiesLoader is started.
				if (!ElegirComunidad.communityFileExists(context)) {
					showNoCommunitiesToast();
					// Volvemos a cargar las comunidades.
					new CommunitiesLoader(context, null, preferences);
				} else {
						// Switches only when the stored id differs; for example, with stored id
						// "2" a tap here switches to "1", while with "1" stored the switch is
						// skipped and the flow goes straight on. An empty stored id also differs
						// from "1", so it leads to a switch as well.
						if (!selectedCommunity.equals(codeEuskadi) || selectedCommunity.equals(""))
							selectCommunity(codeEuskadi);

					continueAfterSelection();
				}

			}
		});

		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!ElegirComunidad.communityFileExists(context)) {
					showNoCommunitiesToast();
					// Volvemos a cargar las comunidades.
					new CommunitiesLoader(context, null, preferences);
				} else {
					// Same rule as the Euskadi button: a switch to "2" happens unless "2" is
					// already stored.
					if (!selectedCommunity.equals(codeNavarra) || selectedCommunity.equals("")) {
						selectCommunity(codeNavarra);
					}
					continueAfterSelection();
				}

			}
		});

		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!ElegirComunidad.communityFileExists(context)) {
					showNoCommunitiesToast();
					// Volvemos a cargar las comunidades.
					new CommunitiesLoader(context, null, preferences);
				} else {
					if (!selectedCommunity.equals(codeLaRioja) || selectedCommunity.equals("")) {
						selectCommunity(codeLaRioja);
					}
					continueAfterSelection();
				}

			}
		});

		button4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!ElegirComunidad.communityFileExists(context)) {
					showNoCommunitiesToast();
					// Volvemos a cargar las comunidades.
					new CommunitiesLoader(context, null, preferences);
				} else {
					if (!selectedCommunity.equals(codeCanarias) || selectedCommunity.equals("")) {
						selectCommunity(codeCanarias);
					}
					continueAfterSelection();
				}

			}
		});

		button5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!ElegirComunidad.communityFileExists(context)) {
					showNoCommunitiesToast();
					// Volvemos a cargar las comunidades.
					new CommunitiesLoader(context, null, preferences);
				} else {
					// With "7" stored the switch is skipped; any other stored id, empty included,
					// switches to the Estatal code.
					if (!selectedCommunity.equals(codeEstatal) || selectedCommunity.equals("")) {
						selectCommunity(codeEstatal);
					}
					continueAfterSelection();
				}

			}
		});

	}

	/********************************** METODOS Y CLASES AUXILIARES **********************************/

	protected void continueAfterSelection() {

		// Marked before any navigation, so the flag is stored on every path through this method.
		markTutorialDone();

		// Seguir con el siguiente paso
		// desde el tutorial o desde la portada
		if(fromTutorial.equals("true")){
			// fromTutorial "true" takes priority: a tutorial visit ignores any urlParse extra, and
			// urlParse only matters when the screen was not opened from the tutorial.
			openNextScreen();
		} else {
			if(hasUrlParse){
				openMainWithUrl();
			} else {
				openWelcome();
			}
		}

		// Finishing removes this screen from the back stack, so Back on the next screen does not
		// return here.
		finish();

	}

	protected void selectCommunity(String communityId) {
		// The switch runs immediately, with fixed default arguments besides the id and this
		// screen's context and activity.
		CommunitySwitcher switcher = new CommunitySwitcher(communityId, "", "", context, activity, false, false, "", false);
		switcher.switchCommunity();
	}

	protected void openNextScreen() {
		// With config_notificaciones set to "1" the notifications dialog opens next with
		// desdeTutorial "true"; any other value goes straight to MainActivity with the linkIndex
		// path as URL_EXTRA.
		if(getString(R.string.config_notificaciones).equals("1")){
			 // Lanzamos la pantalla de aviso de notificaciones.
			 Intent intentTutorial = new Intent(context, DialogTutorialNotificaciones.class);
			 intentTutorial.putExtra("desdeTutorial", "true");
			 startActivity(intentTutorial);
		} else {
			Intent i = new Intent(context, MainActivity.class);
			// A bare path, as every other sender puts it: MainActivity puts the host in front when it
			// loads the page.
			String extra = getString(R.string.linkIndex);
			i.putExtra("URL_EXTRA", extra);

			// Iniciamos la actividad MainActivity
			startActivity(i);
		}
	}

	private void openWelcome() {
		Intent intent = new Intent(context, Welcome.class);
		// Marks the intent with desdeCorporativa as the string "true", not a boolean extra.
		intent.putExtra("desdeCorporativa","true");
		startActivity(intent);
	}

	private void openMainWithUrl() {
		Intent intent = new Intent(this, MainActivity.class);
		// urlParse is passed on unchanged under the same key it arrived with.
		intent.putExtra("urlParse", urlParse);
		startActivity(intent);
	}

	private void showNoCommunitiesToast(){
		Toast.makeText(context,context.getString(R.string.mensajeSinComunidades),Toast.LENGTH_LONG).show();
	}

    public static void initCommunities(Context context) throws JSONException {
    }

    /**
     * Actualiza la preferencia para saber si el usuario ha hecho ya el tutorial
     * a true.
     */
	public void markTutorialDone() {
		// commit writes synchronously, so tutorialHecho is stored before continueAfterSelection
		// starts the next activity.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("tutorialHecho", true);
		editor.commit();
	}

    /**
     * Inhibir el botón atrás
     */
    @Override
    public void onBackPressed() {
        // Returning without calling super skips the default behaviour that finishes the activity,
        // so Back leaves the user on this screen.
        return;
    }
}
