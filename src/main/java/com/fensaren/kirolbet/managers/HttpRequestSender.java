/*
 * Static helpers that send asynchronous GET and POST requests through the loopj AsyncHttpClient
 * and pass each response to the caller's handler. Every send first reads the timeout from the
 * timeOutPeticiones string resource and passes it to setTimeout, then builds a client and makes
 * the call. The "AndReset" variants also create the shared persistent cookie store if it does not
 * exist yet and empty it before sending. That cookie store is the only state kept between calls.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;

import com.fensaren.kirolbet.R;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Clase que se encarga de manipular las peticiones.
 * 
 */
public class HttpRequestSender {

	// if assigned, should kept it
	private static com.loopj.android.http.PersistentCookieStore cookieStore;

	/**
	 * send a get request with asynchronous http params
	 * */
	public static void getWithParams(final Context ctxt, Header[] headers, String url, com.loopj.android.http.RequestParams params, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		// The resource must hold a plain integer; any other text makes Integer.parseInt throw
		// NumberFormatException before a request is sent.
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.get(ctxt, url, headers, params, handler);
	}
	/**
	 * send a get request with asynchronous http params
	 */
	public static void getWithParamsAndReset(final Context ctxt, Header[] headers, String url, com.loopj.android.http.RequestParams params, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		// initCookieStore must run first because clearCookieStore dereferences the static field,
		// which stays null until the first init.
		initCookieStore(ctxt);
		clearCookieStore();
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.get(ctxt, url, headers, params, handler);
	}
	/**
	 * send a post request with an http entity
	 */
	public static void postEntity(final Context ctxt, Header[] headers, String url, HttpEntity entity, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		// An empty string is passed as the content type argument. Headers the caller set, such as
		// the Content-Type TokenLoader adds, travel in the headers array.
		client.post(ctxt, url, headers, entity, "", handler);
	}
	/**
	 * send a post request with an http entity
	 */
	public static void postEntityAndReset(final Context ctxt, Header[] headers, String url, HttpEntity entity, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		initCookieStore(ctxt);
		clearCookieStore();
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.post(ctxt, url, headers, entity, "", handler);
	}
	/**
	 * Get url
	 */
	public static void getUrl(final Context ctxt, String url, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		// Unlike the other GET helpers, this call sends only the URL, with no context, headers or
		// params.
		client.get(url, handler);
	}
	/**
	 * Pass socket factory to async client
	 */
	public static void setSocketFactory(DefaultTrustSocketFactory socketFactory) {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.setSSLSocketFactory(socketFactory);
	}
	/**
	 * Makes the persistent cookie store when there is none yet
	 * 
	 * @param ctxt = Context
	 */
	private static void initCookieStore(Context ctxt) {
		// The store is created once, from the first context passed in, and every later reset
		// reuses that same instance.
		if (cookieStore == null) {
			cookieStore = new com.loopj.android.http.PersistentCookieStore(ctxt);
			com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
			client.setCookieStore(cookieStore);
		}
	}
	/**
	 * Clears the stored cookies
	 */
	private static void clearCookieStore() {
		cookieStore.clear();
	}
	/**
	 * Set request timeout
	 * 
	 * @param t timeout
	 */
	private static void setTimeout(int t) {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.setTimeout(t);
	}
}
