/*
 * Asks the server for an API token and then opens an external page with it. When online, the
 * constructor POSTs a JSON body holding the stored seed with an explicit JSON Content-Type header,
 * and a 200 reply stores the token field. The success callback and both failure callbacks end in
 * openPage, so the page opens whether or not a token arrived. openPage passes the token and URL to
 * Welcome.openWebSession when there is no shared web view, and otherwise to a JavaScript call in
 * that view.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that manages API token recovery
 *
 */
public class TokenLoader {

	// Vars
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Null until a 200 reply arrives; optString makes it empty when the reply has no token field.
	 */
	private String token;
	private final String pageUrl;

	public TokenLoader(Context ctxt, SharedPreferences prefs, String url) {
		context = ctxt;
		this.prefs = prefs;
		pageUrl = url;

		if (NetworkHelper.isConnected(context)) requestToken(); // If has internet, try to get API token
	}

	/**
	 * Call token request and handle response
	 */
	private void requestToken() {
		final String URL = context.getString(R.string.link_obtener_token); // Get API token method end url
		// Unlike the menu and marker URLs, this path gets no default-language replacement.
		String url = PrefsHelper.getHost(context) + "/" + URL; // Build the url concatenating host
		HttpUriRequest request = buildTokenRequest(url);
		HttpEntity entity = getRequestEntity(request);
		// Set after the request is built, so the header array read on the next line already
		// carries it.
		request.setHeader("Content-Type", "application/json");
		HttpRequestSender.postEntity(context, request.getAllHeaders(), url, entity, new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppLog.log("openExternal", "Success status=> " + statusCode + " Response=> " + response);
				handleTokenResponse(statusCode, response); // Handle success status and response
				// Runs after handleTokenResponse, so a token from a 200 reply is in place. On any
				// other status, the page opens with no token.
				openPage(); // Open external page
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				AppLog.log("openExternal", "Failure statusCode=> " + statusCode + " Response=> " + errorResponse);
				openPage(); // If there is a failure, open external page anyway
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				openPage(); // A failure answered in JSON opens the page too
			}
		});
	}

	/**
	 * Call JavaScript function with Android interface to open external page
	 */
	protected void openPage(){
		if ("sampleapp".contains("lite") || WebViewManager.webView == null){
			Welcome.openWebSession(pageUrl, token);
		} else {
			// Both values are escaped because they sit inside single-quoted JavaScript string
			// literals in the loaded URL.
			WebViewManager.webView.loadUrl("javascript:window.ANDAPPINTERFACE.openExternalPage('" + escapeJs(token) + "','" + escapeJs(pageUrl) + "');");
		}
	}

	/**
	 * Escapes a value to be placed inside a single quoted JavaScript string
	 */
	private static String escapeJs(String value) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a'b\c becomes a\'b\\c. String.valueOf turns a null value into the
		// text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Store token if status is 200
	 *
	 * @param statusCode, JSONObject
	 */
	protected void handleTokenResponse(int statusCode, JSONObject response) {
		// Any other status leaves the token unchanged.
		if (statusCode == 200) storeToken(response);
	}

	/**
	 * HttpUriRequest is cast to HttpEntityEnclosingRequestBase
	 * HttpEntity needed to send the request
	 *
	 * @param request
	 * @return entity
	 */
	private HttpEntity getRequestEntity(HttpUriRequest request) {
		// The cast relies on the request being built with the POST method.
		return ((HttpEntityEnclosingRequestBase) request).getEntity();
	}

	/**
	 * Retrieve token from server response
	 *
	 * @param response
	 */
	private void storeToken(JSONObject response){
		token = response.optString("token");
	}

	/**
	 * Build token request object
	 */
	private HttpUriRequest buildTokenRequest(String url) {
		HttpUriRequest request = null;
		Map<String, String> f_headers = new HashMap<String, String>();
		HashMap<String, String> paramsPost = new HashMap<String, String>();
		JSONObject jsonBody = new JSONObject();

		// The seed must be in the body before RequestBuilder.build receives it.
		addSeed(jsonBody);

		// Session cookies are only sent by lite flavors
		if ("sampleapp".contains("lite")){
			String aspxauth = WebViewManager
					.getCookieValue(PrefsHelper.getHost(context),
							".ASPXAUTH=");

			f_headers.put("Cookie","ASP.NET_SessionId=" + WebViewManager.getCookieValue(PrefsHelper.getHost(context), "ASP.NET_SessionId=") +";.ASPXAUTH=" + aspxauth);
		}

		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			request = RequestBuilder.build(url, f_headers, "POST", paramsPost, jsonBody, deviceId, RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return request;
	}

	/**
	 * Adds seed param to token request.
	 *
	 * @param jsonBody
	 */
	 private void addSeed(JSONObject jsonBody){
		 try {
			// An absent seed is sent as an empty string rather than left out.
			jsonBody.put("seed", prefs.getString("seed", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
