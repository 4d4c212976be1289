/*
 * Opens an email composer prefilled with device details for reporting a problem, then closes
 * itself. onCreate builds a block of text with the app version, SDK level, device model, display
 * language and the host from PrefsHelper, followed by a prompt for the user's message. It sends
 * this as plain text with ACTION_SEND to the support address in resources. onStart and onStop
 * report the screen to AnalyticsTracker.
 */
package com.fensaren.kirolbet.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.managers.ApiLevelUtils;
import com.fensaren.kirolbet.managers.PrefsHelper;

import java.util.Locale;

public class ReportesProblemasUsuarios extends Activity {

	String textoARemitir="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_habla_de_nosotros);
		// Texto personalizado ReportesProblemasUsuarios
		textoARemitir="- - - - - - - - - - - - -  \n";		
		
		// concat returns a new string, so each result is assigned back to build up the text.
		textoARemitir = textoARemitir.concat("Versión App="+ApiLevelUtils.getAppVersion(ReportesProblemasUsuarios.this));
		textoARemitir = textoARemitir.concat("\nVersión dispositivo="+Build.VERSION.SDK_INT + "\n");
		textoARemitir = textoARemitir.concat("Modelo="+Build.MODEL);
		textoARemitir = textoARemitir.concat("\nIdioma="+Locale.getDefault().getDisplayLanguage());
		textoARemitir = textoARemitir.concat("\nPortal="+PrefsHelper.getHost(ReportesProblemasUsuarios.this) + "\n");
		textoARemitir = textoARemitir.concat("- - - - - - - - - - - - -  \n");
		textoARemitir = textoARemitir.concat("\n\n"+getString(R.string.texto_mensaje_reporte_error)+":\n\n");
        
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.email_problemas) });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, textoARemitir);
		// finish follows straight after starting the mail activity, so this activity does not stay
		// on the back stack behind it.
		startActivity(emailIntent);
		finish();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// If the activity is brought back, it closes again rather than showing its layout.
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.trackScreen(this, "Reportes Problemas usuarios");
		AnalyticsTracker.activityStart(this);
	}



	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.activityStop(this);
	}  

}
