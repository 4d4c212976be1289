/*
 * Honeycomb-and-later fragment for the advanced-functions XML. It shows list entries as summaries
 * and reacts to the silence and theme keys the same way as the legacy path in
 * MyFragmentPreferenceActivity. The change listener is registered in onResume and removed in
 * onPause, so changes made while paused are not handled. Unlike the activity, updatePreference
 * here only sets summaries and never enables or disables the sound and vibration boxes. The static
 * Preference fields are shared by every instance of this class.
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
public class MyPreferenceFragmentFuncionesAvanzadas extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static ScheduledFuture<?> scheduledTask;

    static Preference silenceNotifPref;
    static Preference soundPref;
    static Preference vibrationPref;
    static Preference themePref;
    static CheckBoxPreference soundCheckBox;
    static CheckBoxPreference vibrationCheckBox;
    static SharedPreferences.Editor prefsEditor;

    Activity activity;

    AlarmManager alarmManager = null;
    public boolean notSilenced = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.user_preferences_funciones_avanzadas);
        // Kept so the listener can reach system services and build intents.
        activity = this.getActivity();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Set up a listener whenever a key changes
        updateScreen(getPreferenceScreen());
        // The screen is refreshed before the listener is registered, so stored values show before
        // any change arrives.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    /**
     * Allows subclasses to return a non-null view hierarchy for their preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));

        return v;

    }

    /**
     * Walks top-level categories and one level of nested screens. Every top-level child must be a
     * PreferenceCategory, or the cast throws. notSilenced is only reset here.
     */
    private void updateScreen(PreferenceScreen screen) {

        notSilenced = true;
        for (int i = 0; i < screen.getPreferenceCount(); i++) {

            PreferenceCategory category = (PreferenceCategory) screen.getPreference(i);
            for (int j = 0; j < category.getPreferenceCount(); j++) {
                if (category.getPreference(j) instanceof PreferenceScreen) {

                    PreferenceScreen nestedScreen = (PreferenceScreen) category.getPreference(j);
                    for (int k = 0; k < nestedScreen.getPreferenceCount(); k++) {

                        Preference preference = nestedScreen.getPreference(k);
                        updatePreference(preference);

                    }
                } else {
                    Preference preference = category.getPreference(j);
                    updatePreference(preference);
                }

            }
        }

    }

    private void updatePreference(Preference preference) {

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // The label of the selected entry becomes the summary; with no selection the entry is
            // null and the summary is cleared.
            preference.setSummary(listPreference.getEntry());
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    public void bindPreferences() {

        // Looks up preferences in this fragment's own screen. The casts below assume the sound and
        // vibration keys are CheckBoxPreference entries.
        silenceNotifPref = findPreference(getString(R.string.clave_silenciar_notificacion));

        soundPref = findPreference(getString(R.string.clave_habilitar_sonido));
        soundCheckBox = (CheckBoxPreference) soundPref;

        vibrationPref = findPreference(getString(R.string.clave_vibracion));
        vibrationCheckBox = (CheckBoxPreference) vibrationPref;

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        prefsEditor = sharedPreferences.edit();

        if (key.equals(getString(R.string.clave_silenciar_notificacion))) {

            bindPreferences();
            // "0" re-enables and checks both boxes; any other value is taken as a number of hours.
            String horas = sharedPreferences.getString(key, "No silenciar");
            if (horas.equals("0")) {

                // Activar todas las notificaciones

                silenceNotifPref.setSummary(R.string.notificaciones_no_silenciadas);

                soundPref.setEnabled(true);
                soundPref.setSelectable(true);
                soundPref.setSummary(R.string.sonido_activado);
                // setChecked saves the value and calls this listener again for the sound key,
                // which matches neither branch here.
                soundCheckBox.setChecked(true);

                vibrationPref.setEnabled(true);
                vibrationPref.setSelectable(true);
                vibrationPref.setSummary(R.string.vibracion_activada);
                vibrationCheckBox.setChecked(true);

            } else {

                // Desactivar todas las notificaciones
                alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                silenceNotifPref.setSummary(R.string.notificaciones_silenciadas);

                soundPref.setEnabled(false);
                soundPref.setSelectable(false);
                soundPref.setSummary(R.string.sonido_desactivado);
                soundCheckBox.setChecked(false);

                vibrationPref.setEnabled(false);
                vibrationPref.setSelectable(false);
                vibrationPref.setSummary(R.string.vibracion_desactivada);
                vibrationCheckBox.setChecked(false);

                Calendar cal = Calendar.getInstance();
                Intent silenceIntent = new Intent(activity, SilenceService.class);
                // This uses the same component and request code 1 as MyFragmentPreferenceActivity.
                // Both screens therefore share one PendingIntent, and FLAG_CANCEL_CURRENT makes
                // the newest alarm replace the previous one.
                PendingIntent pintent = PendingIntent.getService(activity, 1, silenceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The hours are converted to milliseconds from the current wall-clock time. For
                // example, "0.5" gives now + 0.5 × 3,600,000 = now + 1,800,000 ms.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (long) (Double.parseDouble(horas) * 60 * 60 * 1000), pintent);

            }

        }

        if (key.equals(getString(R.string.clave_cambio_tema))) {

            themePref = findPreference(getString(R.string.clave_cambio_tema));
            // The summary shows the stored theme value, or the resource default when the key is
            // missing.
            String theme = sharedPreferences.getString(key, getString(R.string.act_cambio_tema_por_defecto));
            themePref.setSummary(theme);
            String url = "javascript:apiApp.cambiarAndroidTheme('" + theme + "')";

            // Requires WebViewManager.webView to be set; the theme name is passed to the page's
            // apiApp object as a JavaScript call.
            WebViewManager.webView.loadUrl(url);

        }

    }

}
