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
	private static com.loopj.android.http.PersistentCookieStore asyncClient;

	/**
	 * send a get request with asynchronous http params
	 * */
	public static void getWithParams(final Context ctxt, Header[] headers, String url, com.loopj.android.http.RequestParams params, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.get(ctxt, url, headers, params, handler);
	}
	/**
	 * send a get request with asynchronous http params
	 */
	public static void getWithParamsAndReset(final Context ctxt, Header[] headers, String url, com.loopj.android.http.RequestParams params, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		initClient(ctxt);
		clearClient();
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.get(ctxt, url, headers, params, handler);
	}
	/**
	 * send a post request with an http entity
	 */
	public static void postEntity(final Context ctxt, Header[] headers, String url, HttpEntity entity, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.post(ctxt, url, headers, entity, "", handler);
	}
	/**
	 * send a post request with an http entity
	 */
	public static void postEntityAndReset(final Context ctxt, Header[] headers, String url, HttpEntity entity, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		initClient(ctxt);
		clearClient();
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.post(ctxt, url, headers, entity, "", handler);
	}
	/**
	 * Get url
	 */
	public static void getUrl(final Context ctxt, String url, com.loopj.android.http.AsyncHttpResponseHandler handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.get(url, handler);
	}
	/**
	 * Pass socket factory to async client
	 */
	public static void send(TrustAllSocketFactory s) {
		com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
		client.setSSLSocketFactory(s);
	}
	/**
	 * If async client not used, instance a new one
	 * 
	 * @param ctxt = Context
	 */
	private static void initClient(Context ctxt) {
		if (asyncClient == null) {
			asyncClient = new com.loopj.android.http.PersistentCookieStore(ctxt);
			com.loopj.android.http.AsyncHttpClient client = new com.loopj.android.http.AsyncHttpClient();
			client.setCookieStore(asyncClient);
		}
	}
	/**
	 * Clear 
	 */
	private static void clearClient() {
		asyncClient.clear();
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
