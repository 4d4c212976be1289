/*
 * Chooses, stores and applies the app language, keeping a path segment such as "/esp/" under
 * "idioma" in the "KJ_USER_PREFS" file and mapping it to an Android locale. On first run
 * initLanguage picks a segment from the device language, checked against the languageList of the
 * def_esp.json asset; later runs re-apply the stored one. URL helpers swap the default "/esp/"
 * segment for the stored one. The static prefs and context fields are shared by all calls.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.LanguageEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleManager {
    /**
     * Assigned by setLanguage, getSavedLanguage, replaceDefaultLanguage and initLanguage;
     * saveLanguage only reads it, so one of those must run first.
     */
    static SharedPreferences prefs;
    /**
     * Set only by initLanguage and read by isLanguageInAssets, so the asset check works only after
     * initLanguage has stored a context.
     */
    private static Context context;

    public static void setLanguage(Context context, String languageToLoad, String idioma) {
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        AppLog.log("idioma", "idioma antes de split =>" + languageToLoad);
        // Splits on a hyphen or underscore and needs both parts: "es_es" gives language "es" and
        // country "es", while a tag with no separator makes language[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] language = languageToLoad.split("-|_");
        String lan = language[0];
        String cou = language[1];
        Locale locale = new Locale(lan, cou);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Changes the given context's resources and the JVM default locale; what gets saved under
        // "idioma" is the path segment, not the locale tag.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("idioma", idioma);
        editor.commit();

        // The device is re-registered only when a token exists.
        String token = PrefsHelper.getString("RegistrationToken", context);
        if (token != null && !token.equals("")) {
            SubscriptionManager subscriptionManager = new SubscriptionManager(context);
            subscriptionManager.registerDevice(PrefsHelper.getString("RegistrationToken", context));
        }
    }


    /**
     * Accepts only the exact paths "/esp/" and "/eng/"; any other string, even "/eus/", leaves
     * language and preferences untouched.
     */
    public static void applyLanguagePath(String url, Context context) {
        if (url.equals("/esp/")) {
            setLanguage(context, "es_es", "/esp/");
        } else if (url.equals("/eng/")) {
            setLanguage(context, "en_GB", "/eng/");
        }
    }

    public static String getSavedLanguage(Context context) {
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // Strips every slash from the stored segment, so "/eng/" becomes "eng"; with nothing
        // stored it returns "esp".
        return prefs.getString("idioma", "/esp/").replace("/", "");
    }

    public static String replaceDefaultLanguage(String url, Context context) {
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // Replaces each "/esp/" in the URL with the stored segment, so "a/esp/b" becomes "a/eng/b"
        // when "/eng/" is stored.
        return url.replace("/esp/", prefs.getString("idioma", "/esp/"));
    }

    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }


    public static String localizeUrl(String url, Context context) {
        // Rewrites only URLs that contain "/esp/" while the saved language is something else; any
        // other URL is returned as given.
        if (url.contains("/esp/") && !(getSavedLanguage(context).equals("esp"))) {
            return replaceDefaultLanguage(url, context);
        } else {
            return url;
        }
    }

    public static void initLanguage(Context context) {
        LocaleManager.context = context;
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        String resultado = prefs.getString("idioma", "vacio");
        if (resultado.equals("vacio")) {
            android.content.res.Configuration config = context.getResources().getConfiguration();
            // Takes the first two characters of the locale string, so "eu_ES" gives "eu"; the
            // string needs at least two characters.
            String systemLanguage = config.locale.toString().substring(0, 2);
            // The device language is kept only if def_esp.json lists it; unlisted languages, and
            // listed ones without a branch below, fall back to "/esp/" and es_ES.
            if (isLanguageInAssets(systemLanguage) == true) {
                if (systemLanguage.equals("eu")) {
                    saveLanguage("/eus/");
                    applyLocale("eu_ES", context);
                } else if (systemLanguage.equals("en")) {
                    saveLanguage("/eng/");
                    applyLocale("en_GB", context);
                } else if (systemLanguage.equals("pt")) {
                    saveLanguage("/por/");
                    applyLocale("pt_PT", context);
                } else if (systemLanguage.equals("fr")) {
                    saveLanguage("/fre/");
                    applyLocale("fr_FR", context);
                } else if (systemLanguage.equals("gl")) {
                    saveLanguage("/gal/");
                    applyLocale("gl_ES", context);
                } else if (systemLanguage.equals("de")) {
                    saveLanguage("/deu/");
                    applyLocale("de_DE", context);
                } else if (systemLanguage.equals("ca")) {
                    saveLanguage("/cat/");
                    applyLocale("ca_ES", context);
                } else {
                    saveLanguage("/esp/");
                    applyLocale("es_ES", context);
                }
            } else {
                saveLanguage("/esp/");
                applyLocale("es_ES", context);
            }
        } else {
            // Maps a stored segment back to its locale; an unknown segment, like "/esp/" itself,
            // applies es_ES.
            if (resultado.equals("/eus/")) {
                applyLocale("eu_ES", context);
            } else if (resultado.equals("/eng/")) {
                applyLocale("en_GB", context);
            } else if (resultado.equals("/por/")) {
                applyLocale("pt_PT", context);
            } else if (resultado.equals("/fre/")) {
                applyLocale("fr_FR", context);
            } else if (resultado.equals("/gal/")) {
                applyLocale("gl_ES", context);
            } else if (resultado.equals("/deu/")) {
                applyLocale("de_DE", context);
            } else if (resultado.equals("/cat/")) {
                applyLocale("ca_ES", context);
            } else {
                applyLocale("es_ES", context);
            }
        }
    }

    public static void saveLanguage(String language) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("idioma", language);
        editor.commit();
    }

    public static void applyLocale(String languageToLoad, Context context) {
        String[] language = languageToLoad.split("-|_");
        String lan = language[0];
        String cou = language[1];
        Locale locale = new Locale(lan, cou);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private static boolean isLanguageInAssets(String systemLanguage) {
        AssetManager mngr = LocaleManager.context.getResources().getAssets();
        String jsonString = "";
        try {
            // The whole asset is read line by line into one string before parsing, and its
            // languageList object gives the available languages.
            InputStream is = mngr.open("def_esp.json");
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder data = new StringBuilder();
            while ((line = in.readLine()) != null) {
                data.append(line);
            }
            in.close();
            jsonString = data.toString();
            JSONObject jo = new JSONObject(jsonString);
            JSONObject languageList = jo.getJSONObject("languageList");
            HashMap<String, LanguageEntry> languageEntries = parseLanguageList(languageList);
            // Keys are upper-cased two-letter prefixes, so "eu" is looked up as "EU"; any read or
            // parse error counts as not available.
            if (languageEntries.containsKey(systemLanguage.toUpperCase(LocaleManager.getCurrentLocale()))) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Keys each entry by the first two characters of its value, upper-cased: a value "English" is
     * stored under "EN", with the JSON key and text kept in the LanguageEntry.
     */
    public static HashMap<String, LanguageEntry> parseLanguageList(JSONObject languageList) {
        HashMap<String, LanguageEntry> languageEntries = new HashMap<>();
        Iterator<String> languageKeys = languageList.keys();
        int count = languageList.length();
        int index = 0;
        // The index caps the loop at the object's size; a JSONException is caught per entry, so
        // that entry is skipped and not counted.
        while (languageKeys.hasNext() && index < count) {
            try {
                String languageKey = languageKeys.next();
                String languageText = languageList.getString(languageKey);
                String languageCode = null;
                Pattern codePattern = Pattern.compile("^(..)");
                Matcher languageCodeMatcher = codePattern.matcher(languageText);
                if (languageCodeMatcher.find()) {
                    languageCode = languageCodeMatcher.group(1).toUpperCase(LocaleManager.getCurrentLocale());
                }
                // A value shorter than two characters leaves the code null and goes under the null
                // key; a later value with the same prefix overwrites an earlier one.
                languageEntries.put(languageCode, new LanguageEntry(languageKey, languageText));
                index++;
                AppLog.log("key", languageCode + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return languageEntries;
    }

}
