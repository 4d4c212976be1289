/*
 * Asks the server for the current app version and tells a listener whether an update exists and
 * whether it is mandatory. check sends a GET only when online. A 200 success stores the server
 * version and download URL, then compareVersions reads the installed package and calls the
 * listener. An exact string match means no update; otherwise the first two numeric parts decide,
 * and a higher major, or an equal major with a higher minor, marks the update mandatory and
 * records it with PrefsHelper. Nothing reaches the listener when offline, on failure or on a
 * non-200 status.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class VersionChecker {

	private Context context;
	private String baseUrl;
	private String serverVersion;
	private String downloadUrl;
	@SuppressWarnings("unused")
	private boolean updateFlag = false;
	/**
	 * May be null, in which case compareVersions skips the notification.
	 */
	private VersionCheckListener listener = null;
	private PackageInfo localPackage;
	private SharedPreferences prefs;

	// Listener para recoger los resultados de esta comprobación en la actividad
	// llamante
	public interface VersionCheckListener {
		public abstract void onVersionChecked(boolean isNewVersion, boolean isUpdateMandatory, String downloadUrl);
	}
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param prefs
	 * @param listener
	 */
	public VersionChecker(final Context context, SharedPreferences prefs, VersionCheckListener listener) {
		// Only stores the fields; no request is sent until check is called.
		this.context = context;
		this.prefs = prefs;
		baseUrl = PrefsHelper.getHost(context);
		this.listener = listener;
	}
	/**
	 * Version check handler
	 */
	public void check() {
		if (NetworkHelper.isConnected(context)) {
			final String URL = context.getString(R.string.link_obtener_version_app); // Obtener la url desde Strings
			String url = PrefsHelper.getHost(context) + "/" + URL; // Build url

			AppLog.log("sus", "URL=>" + url);

			Header[] headers = buildRequestHeaders(url); // Build headers
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			HttpRequestSender.getWithParams(context, headers, url, params, new com.loopj.android.http.JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					AppLog.log("sus", "Response=>" + response + "  Status Code =>" + statusCode);
					handleVersionResponse(statusCode, response);
				}
			});
		}
	}
	/**
	 * Handle version success
	 * 
	 * @param statusCode
	 * @param response
	 */
	protected void handleVersionResponse(int statusCode, JSONObject response){
		if (statusCode==200){
			parseVersionInfo(response);
			compareVersions();
		}
	}
	/**
	 * Compare local and server versions and notify the listener
	 */
	private void compareVersions(){
		if (serverVersion!=null) {
			boolean newUpdate = true;
			boolean updateMandatory = false;
			try {
				localPackage = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (localPackage.versionName.equals(serverVersion)) {
				newUpdate = false;
			} else {
				String validation = compareVersionParts();
				// Only "true" makes the update mandatory. "false" logs the saved
				// noMostrarMensajeActuHasta value, and "error" does nothing; both leave the update
				// optional.
				if (validation.equals("true")){
					PrefsHelper.setMandatoryUpdate(context, true);
					updateMandatory = true;
				} else if (validation.equals("false")){
					AppLog.log("vers", "" + prefs.getLong("noMostrarMensajeActuHasta", 0));
				}
			}
			// downloadUrl is passed to the listener even when newUpdate is false.
			if (listener != null) listener.onVersionChecked(newUpdate, updateMandatory, downloadUrl);
		}
	}
	/**
	 * Compare local app and server version
	 * 
	 * @return string with result
	 */
	private String compareVersionParts() {
		try {
			String localVersion = localPackage.versionName; // Local app version
			AppLog.log("vers", "vers local =>" + localVersion);
			// Both versions need at least four dot-separated parts. Fewer parts throw
			// ArrayIndexOutOfBoundsException, which the catch below turns into "error".
			String[] localVersionParts = localVersion.split("\\."); // Split with . separator
			int aL = Integer.parseInt(localVersionParts[0]);
			int bL = Integer.parseInt(localVersionParts[1]);
			// Third and fourth parts are parsed but not compared
			Integer.parseInt(localVersionParts[2]);
			Integer.parseInt(localVersionParts[3]);
			String serverVersion1 = serverVersion; // Server app version
			AppLog.log("vers", "vers servidor =>" + serverVersion1);
			String[] serverVersionParts = serverVersion1.split("\\."); // Split with . separator
			int aS = Integer.parseInt(serverVersionParts[0]);
			int bS = Integer.parseInt(serverVersionParts[1]);
			Integer.parseInt(serverVersionParts[2]);
			Integer.parseInt(serverVersionParts[3]);
			boolean updateAvailable = aL<aS || (aL==aS && bL<bS);

			return Boolean.toString(updateAvailable);

		} catch (ArrayIndexOutOfBoundsException e) {
			AppLog.log("vers", "exception =>" + e);
			return "error";
		}
	}
	/**
	 * Parse server version info
	 * 
	 * @param response version info JSON object
	 */
	private void parseVersionInfo(JSONObject response){
		// optString yields an empty string when a key is missing.
		serverVersion = response.optString("versionServidor");
		downloadUrl = response.optString("urlDescarga");
	}
	/**
	 * Build request headers with Request Builder
	 * 
	 * @param url
	 * @return header array
	 */
	private Header[] buildRequestHeaders(String url){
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
		// An empty array stands in for headers when RequestBuilder throws, so the GET is still
		// sent.
		return request == null ? new Header[0] : request.getAllHeaders();
	}
}
