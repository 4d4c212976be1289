/*
 * Shows the notification settings screen and keeps its dependent entries in step with the chosen
 * silence option. On resume it walks every category and each nested screen. It puts each list's
 * chosen entry in that list's summary. It also enables or disables the sound and vibration check
 * boxes by the silence state of the list visited before them. It listens for preference changes
 * from resume to pause. A silence change turns sound and vibration on or off together, and a
 * non-zero value sets an alarm that starts SilenceService after that many hours. A theme change is
 * passed to the page in WebViewManager's web view through a JavaScript call.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.web.WebViewManager;

import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

@SuppressLint("NewApi")
public class MyPreferenceFragmentNotificaciones extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	AlarmManager mAlarmManager = null;
	Activity activity;
	/**
	 * Static, so every instance shares these references; findPreferences reassigns them before
	 * each silence change uses them.
	 */
	static Preference silenceNotificationPref, soundPref, vibrationPref, themePref;
	static CheckBoxPreference soundCheckBox, vibrationCheckBox;
	static SharedPreferences.Editor editor;
	/**
	 * Set by updatePreference for each list entry and read for the check boxes visited after it,
	 * so the order of entries in the preference resource decides which list governs them.
	 */
	public boolean notSilenced=true;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity=getActivity();
		addPreferencesFromResource(R.xml.user_preferences_notificaciones);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));
        return v;
    }
    
   		@Override
   	    public void onResume() {
   	       	super.onResume();
   	       	// Actualise le résumé et l'état de toutes les préférences
   	       	updateAllPreferences(getPreferenceScreen());

   	       	// Ecouteur sur les préférences
   	       	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   	    }
    
    // Parcourt toutes les préférences de l'écran
    		private void updateAllPreferences(PreferenceScreen pScreen) {
    			// Reset first, so a screen with no list preference leaves the sound and vibration
    			// check boxes enabled.
    			notSilenced=true;
    			// Gestion pour les catégories
    			for (int i = 0; i < pScreen.getPreferenceCount(); i++){

    				// Every top-level child is cast to PreferenceCategory, so the resource must
    				// hold only categories at the top level; any other preference there throws
    				// ClassCastException.
    				PreferenceCategory group =  (PreferenceCategory) pScreen.getPreference(i);
    				// Chaque préférence dans les catégories
    				for (int j = 0; j < group.getPreferenceCount(); j++) {
    					// Nested screens are visited one level deep only; anything nested further
    					// is not updated.
    					if (group.getPreference(j) instanceof PreferenceScreen) {
    						
    						// Gestion sur préférence de niveau 2
    						PreferenceScreen p = (PreferenceScreen) group.getPreference(j);
    						for (int k = 0; k < p.getPreferenceCount(); k++) {
    							updatePreference(p.getPreference(k));
    						}
    					} else {
    						updatePreference(group.getPreference(j));
    					}
    				}
    			}    			
    		}
    		
    // Met le set sur chaque préférence
			private void updatePreference(Preference preference) {
				// Version silencieuse
				if (preference instanceof ListPreference) {
					ListPreference listPreference = (ListPreference) preference;
					// Any chosen entry other than the not-silenced text counts as silenced; a null
					// entry, meaning no value chosen, counts as not silenced.
					if (listPreference.getEntry()!=null && !listPreference.getEntry().equals(getString(R.string.no_silenciar_notificaciones))) {
						notSilenced=false;
					} else
						notSilenced=true;
					preference.setSummary(listPreference.getEntry());
				}
				if(preference instanceof CheckBoxPreference) {
					CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
					// Only the vibration and sound check boxes follow the silence state; other
					// check boxes are left as they are.
					if(checkBoxPreference.getKey().equals(getString(R.string.clave_vibracion)) || checkBoxPreference.getKey().equals(getString(R.string.clave_habilitar_sonido))) {
						if(notSilenced==false) {
							checkBoxPreference.setSelectable(false);
							checkBoxPreference.setEnabled(false);
						}
						else if(notSilenced==true) {
							checkBoxPreference.setSelectable(true);
							checkBoxPreference.setEnabled(true);
						}
					}
				}
				
			}
			
			@Override
			public void onPause() {
				super.onPause();
				// Pairs with the registration in onResume, so changes made while the screen is
				// paused are not handled by this fragment.
				getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			}
			
		// Gère la recherche de préférences de type checkbox
			
			public void findPreferences() {
				silenceNotificationPref = findPreference(getString(R.string.clave_silenciar_notificacion));
				
				soundPref = findPreference(getString(R.string.clave_habilitar_sonido));
				// The cast requires the sound key to map to a CheckBoxPreference in the resource,
				// otherwise ClassCastException is thrown.
				soundCheckBox = (CheckBoxPreference) soundPref;
				
				vibrationPref = findPreference(getString(R.string.clave_vibracion));
				vibrationCheckBox = (CheckBoxPreference) vibrationPref;
			}
			
			public static  ScheduledFuture silenceTask;
			
					
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				editor=sharedPreferences.edit();			
				if (key.equals(getString(R.string.clave_silenciar_notificacion))) {
					
					// The static references are looked up first because both branches below use
					// them.
					findPreferences();
					// A stored "0" means not silenced; any other value is read below as a number
					// of hours.
					String silenceNotificationsTime=sharedPreferences.getString(key, "No silenciar");
					if (silenceNotificationsTime.equals("0")) {
						silenceNotificationPref.setSummary(R.string.notificaciones_no_silenciadas);
						soundPref.setEnabled(true);
						soundPref.setSelectable(true);
						soundPref.setSummary(R.string.sonido_activado);
						soundCheckBox.setChecked(true);
						vibrationPref.setEnabled(true);
						vibrationPref.setSelectable(true);
						vibrationPref.setSummary(R.string.vibracion_activada);
						vibrationCheckBox.setChecked(true);
					}
					else {
						mAlarmManager = (AlarmManager) (activity.getSystemService(Context.ALARM_SERVICE));
															
						silenceNotificationPref.setSummary(R.string.notificaciones_silenciadas);
						soundPref.setEnabled(false);
						soundPref.setSelectable(false);
						soundPref.setSummary(R.string.sonido_desactivado);
						soundCheckBox.setChecked(false);
						vibrationPref.setEnabled(false);
						vibrationPref.setSelectable(false);
						vibrationPref.setSummary(R.string.vibracion_desactivada);
						vibrationCheckBox.setChecked(false);
										
						// Converts hours to milliseconds, e.g. "1.5" gives 1.5*60*60*1000 =
						// 5,400,000; a non-numeric value makes parseDouble throw
						// NumberFormatException.
						long silenceNotificationsTimeMillis=(long) (Double.parseDouble(silenceNotificationsTime)*60*60*1000);
						Calendar cal = Calendar.getInstance();
						Intent intent = new Intent(activity, SilenceService.class);
						// Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier pending
						// intent for the service, so only the latest silence choice fires.
						PendingIntent pendingIntent = PendingIntent.getService(activity, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						// RTC_WAKEUP counts in wall-clock time and wakes the device, so
						// SilenceService starts the chosen period after now even if the device is
						// asleep.
						mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + silenceNotificationsTimeMillis,  pendingIntent);
					}
				}

				if (key.equals(getString(R.string.clave_cambio_tema))) {
					
					themePref = findPreference(getString(R.string.clave_cambio_tema));
					String theme=sharedPreferences.getString(key, getString(R.string.act_cambio_tema_por_defecto));
					themePref.setSummary(theme);
					
					// The theme value sits between single quotes, so it reaches
					// apiApp.cambiarAndroidTheme as a JavaScript string literal.
					String url = "javascript:apiApp.cambiarAndroidTheme('" + theme + "')";
					WebViewManager.webView.loadUrl(url);
				}
			}
		
}
