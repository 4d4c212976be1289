/*
 * Settings screen that works two ways. Below Honeycomb it inflates one flat preference XML and
 * handles the silence, sound, vibration and theme keys itself. From Honeycomb on it shows a header
 * list whose entries open the fragments that isValidFragment accepts. onBuildHeaders trims and
 * extends that list from string-resource flags and the SIM state, and setListAdapter swaps in a
 * HeaderListAdapter over the same headers. onPostCreate puts a Toolbar with a back action above
 * the list. A change to the silence key schedules an alarm that starts SilenceService, and a theme
 * change is sent to the shared WebView as a JavaScript call.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.web.WebViewManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/*
 * Ajustes de la aplicación mediante fragments.
 */

@SuppressWarnings("deprecation")
public class MyFragmentPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static ScheduledFuture<?> scheduledTask;

    AlarmManager alarmManager = null;
    /**
     * Written by updatePreference for each ListPreference and read for the checkbox preferences
     * visited after it in the same updateScreen pass, so visiting order decides the result.
     */
    public boolean notSilenced = true;
    Context context;

    /**
     * Static, so these are shared by every instance of the class; bindPreferences refills them
     * each time the silence key changes.
     */
    static Preference silenceNotifPref;
    static Preference soundPref;
    static Preference vibrationPref;
    static Preference themePref;
    static CheckBoxPreference soundCheckBox;
    static CheckBoxPreference vibrationCheckBox;
    static SharedPreferences.Editor prefsEditor;

    SharedPreferences userPrefs;

    /**
     * Holds the list passed to onBuildHeaders so setListAdapter can reuse it instead of copying
     * from the adapter.
     */
    private List<Header> headers;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            // Legacy path: any value of config_comunidades or config_notificaciones other than "1"
            // removes the matching entry from the "prefCat" category. The header path below
            // removes notifications only when the flag is exactly "0".
            addPreferencesFromResource(R.xml.user_preferences);

            /* Elegir comunidad */
            if (!getString(R.string.config_comunidades).equals("1")) {
                ((PreferenceCategory) findPreference("prefCat")).removePreference(findPreference(getString(R.string.clave_elegir_comunidad)));
            }

            /* Notificaciones */
            if (!getString(R.string.config_notificaciones).equals("1")) {
                ((PreferenceCategory) findPreference("prefCat")).removePreference(findPreference(getString(R.string.opciones_notificaciones)));
            }


        }

        // Applied on both paths, after any legacy preferences are inflated.
        getListView().setBackgroundColor(getResources().getColor(R.color.color_listview_ajustes));

    }

    /**
     * Construye las cabeceras de las categorias de ajustes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {

        headers = target;

        loadHeadersFromResource(R.xml.preference_headers, target);

        /* Eliminación de aquellos ajustes segun cliente */
        if (getString(R.string.config_notificaciones).equals("0")) {
            // Removes whichever header the XML lists first.
            target.remove(0);
        }
        if (getString(R.string.config_comunidades).equals("1")) {

            Header comunidades = new Header();
            comunidades.iconRes = R.drawable.comunidad;
            comunidades.titleRes = R.string.tituloElegirComunidadAjustes;
            comunidades.id = R.id.elegirComunidados;
            comunidades.intent = new Intent(getBaseContext(), ElegirComunidad.class);
            comunidades.intent.putExtra("desdeAjustes", "true");

            // Inserted three places from the end. For example, with six headers [a..f] it goes to
            // index 3, giving [a,b,c,X,d,e,f].
            target.add(target.size() - 3, comunidades);

        }

        if (!isSimReady()) {
            // Removes the same original header whether or not the community header was added.
            // Without it, six headers give index 3, which is d. With it, seven give index 4, which
            // is still d.
            target.remove(target.size() - 3);
        }

        // Esconder el título del header de la lista de menu
        View view = findViewById(android.R.id.title);
        // The title view may not exist in every layout, so it is hidden only when found.
        if (view != null)
            view.setVisibility(View.GONE);

    }

    private boolean isSimReady() {

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A null TelephonyManager, for example on a device without telephony, counts as no ready
        // SIM.
        return telMgr != null && telMgr.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Solo se permiten estos fragments de ajustes.
     */
    protected boolean isValidFragment(String fragmentName) {

        // The framework checks this before it attaches a fragment named by a header. Only these
        // four classes pass, so any new settings fragment must be added here.
        if (MyPreferenceFragmentFuncionesAvanzadas.class.getName().equals(fragmentName)) {
            return true;
        }

        if (MyPreferenceFragmentEnlacesInteres.class.getName().equals(fragmentName)) {
            return true;
        }

        if (MyPreferenceFragmentNotificaciones.class.getName().equals(fragmentName)) {
            return true;
        }

        if (MyPreferenceFragmentIdiomas.class.getName().equals(fragmentName)) {
            return true;
        }

        return false;

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Saved for the getSharedPreferences call below.
        context = this;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

            // Set up a listener whenever a key changes
            updateScreen(getPreferenceScreen());
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        }

        userPrefs = context.getSharedPreferences("KJ_USER_PREFS", MODE_PRIVATE);

    }

    private void updateScreen(PreferenceScreen screen) {

        // Reset before each pass. The walk covers top-level categories and one level of nested
        // screens. Every top-level child must be a PreferenceCategory, or the cast throws.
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
            // A null entry, or the entry labelled no_silenciar_notificaciones, counts as not
            // silenced; any other label counts as silenced. Every ListPreference sets this, so a
            // later list overrides an earlier one.
            if (listPreference.getEntry() != null && !listPreference.getEntry().equals(getString(R.string.no_silenciar_notificaciones))) {
                notSilenced = false;
            } else {
                notSilenced = true;
            }

            preference.setSummary(listPreference.getEntry());

        }

        if (preference instanceof CheckBoxPreference) {

            final CheckBoxPreference checkBoxPref = (CheckBoxPreference) preference;

            // Only the sound and vibration checkboxes follow the flag. For example, if the silence
            // list shows an hours entry, notSilenced becomes false and these boxes, visited after
            // it, are disabled.
            if (checkBoxPref.getKey().equals(getString(R.string.clave_vibracion)) || checkBoxPref.getKey().equals(getString(R.string.clave_habilitar_sonido))) {

                if (!notSilenced) {
                    checkBoxPref.setSelectable(false);
                    checkBoxPref.setEnabled(false);
                } else if (notSilenced) {
                    checkBoxPref.setSelectable(true);
                    checkBoxPref.setEnabled(true);
                }

            }

        }

    }

    public void bindPreferences() {

        silenceNotifPref = findPreference(getString(R.string.clave_silenciar_notificacion));
        soundPref = findPreference(getString(R.string.clave_habilitar_sonido));
        // The casts assume both keys map to CheckBoxPreference entries on this screen.
        soundCheckBox = (CheckBoxPreference) soundPref;
        vibrationPref = findPreference(getString(R.string.clave_vibracion));
        vibrationCheckBox = (CheckBoxPreference) vibrationPref;

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        prefsEditor = sharedPreferences.edit();

        if (key.equals(getString(R.string.clave_vibracion)))
            AppLog.log("WS", "vibracion2 con key" + key + "y valor " + sharedPreferences.getBoolean(key, false));

        if (key.equals(getString(R.string.clave_silenciar_notificacion))) {

            bindPreferences();
            // The stored value is an hours string, and "0" means notifications are not silenced.
            String horas = sharedPreferences.getString(key, "No silenciar");
            if (horas.equals("0")) {

                // Activar todas las notificaciones

                silenceNotifPref.setSummary(R.string.notificaciones_no_silenciadas);

                soundPref.setEnabled(true);
                soundPref.setSelectable(true);
                soundPref.setSummary(R.string.sonido_activado);
                // setChecked writes the new value to the shared preferences, so this listener runs
                // again for the sound key. That key only matches the log line in this method.
                soundCheckBox.setChecked(true);

                vibrationPref.setEnabled(true);
                vibrationPref.setSelectable(true);
                vibrationPref.setSummary(R.string.vibracion_activada);
                vibrationCheckBox.setChecked(true);

            } else {

                // Desactivar todas las notificaciones
                alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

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
                Intent silenceIntent = new Intent(this, SilenceService.class);
                // With request code 1 and FLAG_CANCEL_CURRENT, an earlier pending intent for
                // SilenceService is cancelled, so only the newest silence period's alarm can fire.
                PendingIntent pintent = PendingIntent.getService(this, 1, silenceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The duration is converted from hours to milliseconds on the wall clock. For
                // example, "2" gives now + 2 × 60 × 60 × 1000 = now + 7,200,000 ms, and RTC_WAKEUP
                // wakes the device then.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + (long) (Double.parseDouble(horas) * 60 * 60 * 1000), pintent);

            }

        }

        if (key.equals(getString(R.string.clave_cambio_tema))) {

            themePref = findPreference(getString(R.string.clave_cambio_tema));
            // The summary shows the raw stored theme value, falling back to the resource default
            // when the key is missing.
            String theme = sharedPreferences.getString(key, getString(R.string.act_cambio_tema_por_defecto));
            themePref.setSummary(theme);
            String url = "javascript:apiApp.cambiarAndroidTheme('" + theme + "')";

            // Requires WebViewManager.webView to be set; the page's apiApp object receives the
            // theme name.
            WebViewManager.webView.loadUrl(url);

        }

    }

    @Override
    protected void onPause() {

        super.onPause();
        // Unregister the listener whenever a key changes
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Mirrors onResume: the listener is registered only on the legacy path, so it is
            // unregistered only there.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        View v = this.findViewById(android.R.id.list);
        ViewParent listParent = v.getParent();
        ViewParent parent = listParent.getParent();
        // Climbs three parents from the list to reach a LinearLayout. This depends on the
        // framework's PreferenceActivity layout, and the cast fails if that structure differs.
        LinearLayout parentContainer = (LinearLayout) parent.getParent();

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, parentContainer, false);
        // Index 0 places the toolbar above the existing content.
        parentContainer.addView(bar, 0);
        bar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // Cambiar el color de toolbar
        bar.setBackgroundColor(ContextCompat.getColor(this, R.color.color_action_bar));

    }

    @Override
    public void setListAdapter(ListAdapter adapter) {

        // headers is null when onBuildHeaders has not run, as on the legacy path, so the items are
        // copied from the adapter the framework supplies.
        if (headers == null) {

            headers = new ArrayList<PreferenceActivity.Header>();
            // When setting the adapter, we record the headers to know if it has changed later
            int headersCount = adapter.getCount();
            for (int i = 0; i < headersCount; i++) {
                headers.add((Header) adapter.getItem(i));
            }

        }

        // Whatever adapter the framework passes is replaced by a HeaderListAdapter using
        // preference_header_item rows.
        super.setListAdapter(new HeaderListAdapter(this, headers, R.layout.preference_header_item, true));

    }

}
