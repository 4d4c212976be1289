/*
 * Fragment that shows a language list built from FragmentSlidingMenuList.getLanguagesJson(). Each
 * JSON key becomes an entry value, and the first two letters of its name, uppercased, become the
 * shown label. The list is rebuilt on every click. When a stored preference changes, the chosen
 * code's name is looked up and its first two letters are passed to changeLanguage, then the host
 * activity finishes. All state is static and overwritten by each onCreate.
 */
package com.fensaren.kirolbet.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.LocaleManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class MyPreferenceFragmentIdiomas extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static String logTag = MyPreferenceFragmentIdiomas.class.getSimpleName();

    private static SharedPreferences prefs;

    static Preference languagePref;
    /**
     * Static and set in onCreate, so the static methods use the activity of the most recently
     * created instance.
     */
    private static Activity activity;
    private static JsonObject languages;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this.getActivity();
        prefs = PrefsHelper.getPrefs(activity);
        addPreferencesFromResource(R.xml.user_preferences_idiomas);
        languages = FragmentSlidingMenuList.getLanguagesJson();

        // This local shadows the static languagePref field, which this class leaves unset.
        final ListPreference languagePref = (ListPreference) findPreference(getString(R.string.clave_lista_idioma));
        populateLanguages(languagePref);
        languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Repopulates from the current JSON before the dialog opens; returning false lets
                // the default click handling open it.
                populateLanguages(languagePref);
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    protected static void populateLanguages(ListPreference languagePref) {

        ArrayList<String> entries = new ArrayList<>();
        ArrayList<String> entryValues = new ArrayList<>();

        for (Map.Entry<String, JsonElement> language : languages.entrySet()) {

            String code = language.getKey();

            // Each JSON value must be a primitive, since getAsString throws otherwise.
            String name = language.getValue().getAsString();
            String entry = null;

            // Las dos primeras letras del nombre, en mayúsculas
            Pattern p = Pattern.compile("^(..)");
            Matcher m = p.matcher(name);
            // The pattern takes the first two characters. A name such as "Euskara" gives "EU",
            // while a name shorter than two characters leaves a null label.
            if (m.find()) {
                entry = m.group(1).toUpperCase(LocaleManager.getCurrentLocale());
            }
            entries.add(entry);

            // Labels and values are filled in the same loop over the JSON entries, so index i in
            // both arrays refers to the same language.
            entryValues.add(code);

        }

        languagePref.setEntries(entries.toArray(new String[entries.size()]));
        LocaleManager.getSavedLanguage(activity);
        languagePref.setEntryValues(entryValues.toArray(new String[entryValues.size()]));

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is not checked, so a change to any preference on this screen follows this path.
        // The saved language is only a fallback when the key has no value.
        String language = sharedPreferences.getString(key, LocaleManager.getSavedLanguage(activity));
        AppLog.log(logTag, language);
        languages.get(language);
        // The stored code must be a key in languages whose name has at least two characters;
        // otherwise get returns null or substring throws.
        FragmentSlidingMenuList.changeLanguage(languages.get(language).getAsString().substring(0, 2).toUpperCase(LocaleManager.getCurrentLocale()));
        // Finishing the host activity closes settings after the language change.
        activity.finish();
    }

}
