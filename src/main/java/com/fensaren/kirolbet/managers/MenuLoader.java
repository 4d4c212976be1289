/*
 * Downloads the sport and language menu, reshapes it and writes it to a JSON file in app storage.
 * When online, the constructor sends a GET through getWithParamsAndReset, which clears the stored
 * cookies first. A 200 reply is parsed: server feature flags are copied to preferences, languages
 * are lowercased and sports are capitalized into a new object, and the result is saved per
 * community and language. With refresh set, the sliding menu's shared adapter is emptied and
 * rebuilt.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.MenuDataCache;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que se encarga de cargar el menu
 * 
 */
public class MenuLoader {

	// Member vars
	private Context context;
	private JSONArray sportList;
	private JSONObject languageList;
	/**
	 * Set in parseMenu before fillLanguages runs; the iterator is used up by a single pass.
	 */
	private Iterator languageKeys;
	private SharedPreferences prefs;

	/**
	 * When true, a successful reply also rebuilds the sliding menu that is already shown.
	 */
	private boolean refreshMenu;

	public MenuLoader(Context ctxt, SharedPreferences prefs, boolean refresh) {
		context = ctxt;
		this.prefs = prefs;
		refreshMenu = refresh;
		if (NetworkHelper.isConnected(context)) requestMenu(); // If network,
																	// request
																	// menu
	}

	/**
	 * Responsible of requesting the menu
	 */
	private void requestMenu() {
		final String URL = context.getString(R.string.link_obtener_sport_list); // Fetch URL
		String url = PrefsHelper.getHost(context) + "/" + LocaleManager.replaceDefaultLanguage(URL, context); // Build full URL
		Header[] headers = fetchHeaders(url); // Fetch headers

		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		AppLog.log("menuInfo", "Peticion menuInfo");
		HttpRequestSender.getWithParamsAndReset(context, headers, url, params, new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppLog.log("menuInfo", "Response=>" + response + "  Status Code =>" + statusCode);
				// handleMenuResponse runs first, and the cache expiry is renewed after it whatever
				// the status code, including a non-200 success.
				handleMenuResponse(statusCode, response);

				// Update menu data cache
				MenuDataCache.updateMenuDataExpiry(context, prefs);
			}
		});
	}
	/**
	 * Handle server response
	 */
	protected void handleMenuResponse(int statusCode, JSONObject response) {
		if (statusCode == 200) {
			parseMenu(response); // Parse local JSONObject
			// The static adapter is null until the menu fragment exists. When it exists, its items
			// are cleared first so the refresh does not keep the old entries.
			if (refreshMenu && FragmentSlidingMenuList.adapter != null) {
				FragmentSlidingMenuList.adapter.items.clear();
				// Refresh menu with new JSONObjects
				FragmentSlidingMenuList.refreshMenu();
			}
		}
	}

	/**
	 * Parse received JSONObject
	 *
	 * @param menuResponse
	 *            Server response JSONObject
	 */
	private void parseMenu(JSONObject menuResponse) {
		try {
			// Both lists are read before anything else, so a reply missing either one throws
			// JSONException before any flag is saved or the file is written.
			languageList = menuResponse.getJSONObject("languageList");
			sportList = menuResponse.getJSONArray("sportList");

			// Each flag is copied to preferences only when present; an absent flag leaves the
			// value stored earlier untouched.
			if (menuResponse.has("casinoAvailable"))
				PrefsHelper.saveString("casinoAvailable", menuResponse.getString("casinoAvailable"), context);

			if (menuResponse.has("microSiteMundialAvailable"))
				PrefsHelper.saveString("microSiteMundialAvailable", menuResponse.getString("microSiteMundialAvailable"), context);

			if (menuResponse.has("betRadarStatsMobileActive"))
				PrefsHelper.saveString("betRadarStatsMobileActive", menuResponse.getString("betRadarStatsMobileActive"), context);

			if (menuResponse.has("tarjetaWebAvailable"))
				PrefsHelper.saveString("tarjetaWebAvailable", menuResponse.getString("tarjetaWebAvailable"), context);

			languageKeys = languageList.keys();
			JSONObject json = new JSONObject();
			JSONObject jsonLanguageList = new JSONObject();
			JSONArray jsonSportList = new JSONArray();

			// Fill language list
			fillLanguages(jsonLanguageList);

			AppLog.log("langList", "" + languageList);

			// The saved object has the shape {"languageList":{code:name},
			// "sportList":[{"display":..., "value":...}]}.
			json.put("languageList", jsonLanguageList); // Add language list
														// JSON Object
			// Fill sport list
			fillSports(jsonSportList);
			json.put("sportList", jsonSportList);
			// Put data in a JSONObject file
			saveMenuFile(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fill language list with respected data
	 *
	 * @param jsonLanguages
	 *            Languages container
	 */
	private void fillLanguages(JSONObject jsonLanguages) {
		// Loop languages
		while (languageKeys.hasNext()) {
			// Get current language data
			String keyLanguage = (String) languageKeys.next();
			String currentLanguage;
			// A key whose value cannot be read is skipped silently, and the loop moves on to the
			// next key.
			try {
				currentLanguage = languageList.getString(keyLanguage);
				// Lowercased with the current locale, so "Euskara" becomes "euskara".
				currentLanguage = currentLanguage.toLowerCase(LocaleManager.getCurrentLocale());
				jsonLanguages.put(keyLanguage, currentLanguage);

			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Fill sport list with respected data
	 *
	 * @param jsonSports
	 *            Sports container
	 */
	private void fillSports(JSONArray jsonSports) {
		// Loop all sports in list
		try {
			for (int i = 0; i < sportList.length(); i++) {
				// A sport missing "display" or "value" throws JSONException, which ends the loop.
				// The sports added before it remain, and parseMenu still saves the file.
				JSONObject currentSport = (JSONObject) sportList.get(i);
				// Get current sport data
				String sportTitle = currentSport.getString("display");
				String sportValue = currentSport.getString("value");
				JSONObject jsonSport = new JSONObject();
				jsonSport.put("display", capitalize(sportTitle));
				jsonSport.put("value", sportValue);

				AppLog.log("tester", "titulo " + sportTitle + " value " + sportValue);

				jsonSports.put(jsonSport);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private String capitalize(String string) {
		Locale locale = LocaleManager.getCurrentLocale();
		// Uppercases the first character and lowercases the rest, so "fÚTBOL" becomes "Fútbol".
		// The title must be non-empty for substring(0, 1).
		return string.substring(0, 1).toUpperCase(locale) + string.substring(1).toLowerCase(locale);
	}

	/**
	 * Store JSONObject items in private file
	 * 
	 * @param menu
	 */
	private void saveMenuFile(JSONObject menu) {
		FileWriter jsonWriter = null;
		try {
			// The name depends on the community id and the saved language, for example
			// menuData_3_es.json, so each pair keeps its own menu file.
			jsonWriter = new FileWriter(context.getFilesDir() + "/" + "menuData_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context) + ".json");
			jsonWriter.write(menu.toString());
			jsonWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				// The writer is closed here only on failure; the success path has already closed
				// it.
				if (jsonWriter != null) jsonWriter.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}
	}

	/**
	 * Fetch request headers
	 *
	 * @param url
	 *            Request url
	 * @return header list
	 */
	private Header[] fetchHeaders(String url) {
		HttpUriRequest request = null;

		Map<String, String> f_headers = new HashMap<String, String>();
		HashMap<String, String> paramsPost = new HashMap<String, String>();

		JSONObject jsonBody = new JSONObject();

		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			request = RequestBuilder.build(url, f_headers, "GET", paramsPost, jsonBody, deviceId, RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return request == null ? new Header[0] : request.getAllHeaders();
	}
}
