/*
 * Logs the user out on the server and clears the local login state once the server confirms.
 * Construction starts the flow at once: when online, it builds a POST request through
 * RequestBuilder, takes its headers and entity, and sends them with postEntityAndReset, which
 * empties the persistent cookie store first. The JSON success callback passes the status and body
 * to handleLogoffResponse, and failures are only logged. The context and preferences live in
 * static fields, so each new instance replaces the ones earlier instances used.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Clase que se encarga de realizar el deslogueo
 *
 */
public class LogoffManager {

	// Constantes de preferences
	public static String userIdKey = "userId";

	// Member Vars
	private static Context appContext;
	private static SharedPreferences prefs;

	/**
	 * Sending starts inside the constructor, so creating an instance is enough to trigger logoff.
	 * With no network, nothing is sent and no local state changes.
	 */
	public LogoffManager(Context ctxt) {
		appContext = ctxt;
		prefs = PrefsHelper.getPrefs(appContext);
		if (NetworkHelper.isConnected(appContext)) logoffWhenOnline(); // If internet, logoff
	}

	/**
	 * Check internet availability. If is connected, request logoff
	 */
	private void logoffWhenOnline() {
		if (NetworkHelper.isConnected(appContext)) requestLogoff(); // If internet, request logoff
	}

	/**
	 * Build request and send logoff to server
	 */
	private void requestLogoff() {
		final String URL = appContext.getString(R.string.link_peticion_logoff);
		// The logoff path is appended to the configured host with no separator added. The
		// default-language replacement runs on the path alone and then again on the full URL.
		String url = LocaleManager.replaceDefaultLanguage(PrefsHelper.getHost(appContext) + LocaleManager.replaceDefaultLanguage(URL, appContext), appContext);
		HttpUriRequest request = buildLogoffRequest(url);
		Header[] headers = request.getAllHeaders();
		// The entity comes from the POST request that buildLogoffRequest built, so its JSON body
		// is sent together with that request's headers.
		HttpEntity entity = getRequestEntity(request);
		HttpRequestSender.postEntityAndReset(appContext, headers, url, entity, new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppLog.log("logoff", "Response=>" + response + "  Status Code =>" + statusCode);

				handleLogoffResponse(statusCode, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				AppLog.log("logoff", "StatusCode =>" + statusCode + " Response =>" + e);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e,
					JSONObject errorResponse) {
				AppLog.log("logoff", "StatusCode =>" + statusCode + " Response =>" + e);
			}
		});
	}

	/**
	 * Cast request
	 *
	 * @return entity
	 */
	private HttpEntity getRequestEntity(HttpUriRequest request) {
		// The cast holds because the request is built with the POST method, which yields an
		// entity-enclosing request.
		return ((HttpEntityEnclosingRequestBase) request).getEntity();
	}

	/**
	 * Build request for deslogueo
	 *
	 * @return request
	 */
	private HttpUriRequest buildLogoffRequest(String url) {
		// Stays null if RequestBuilder throws HttpException, because that exception is only
		// printed.
		HttpUriRequest request = null;
		Map<String, String> f_headers = new HashMap<String, String>();

		// Session cookies are only sent by lite flavors
		if ("sampleapp".contains("lite")){
			String aspxauth = WebViewManager
					.getCookieValue(PrefsHelper.getHost(appContext),
					".ASPXAUTH=");

			f_headers.put("Cookie","ASP.NET_SessionId=" + WebViewManager.getCookieValue(PrefsHelper.getHost(appContext), "ASP.NET_SessionId=") +";.ASPXAUTH=" + aspxauth);
		}
		// The params and JSON body stay empty, so the request is built from them plus the device
		// id, the JSON content type and the saved language.
		HashMap<String, String> paramsPost = new HashMap<String, String>();

		JSONObject jsonBody = new JSONObject();

		// ANDROID_ID from Settings.Secure is the device id passed to RequestBuilder.
		String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			request = RequestBuilder.build(url, f_headers, "POST", paramsPost, jsonBody, deviceId, RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(appContext));
		} catch (HttpException e) {
			e.printStackTrace();
		}

		return request;
	}

	/**
	 * Handle server response
	 */
	protected void handleLogoffResponse(int statusCode, JSONObject response){
		// optBoolean yields false when "logOff" is missing or is not a boolean. For example,
		// status 200 with {"logOff":true} clears the state, while status 200 with {} does nothing.
		if (statusCode==200 && response.optBoolean("logOff")){
			SharedPreferences.Editor editor =  prefs.edit();
			// The user id is blanked with an empty string rather than removed, and commit writes
			// it synchronously.
			editor.putString(WebViewManager.userIdKey, "");
			editor.commit();
			CookieManager cookieManager = CookieManager.getInstance();
			// Removes the WebView session cookies, so the web view no longer holds the session
			// once the local login state is cleared.
			cookieManager.removeSessionCookie();
			Welcome.clearLoginState();
		}
	}

}
