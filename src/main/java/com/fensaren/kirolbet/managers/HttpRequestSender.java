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
	private static com.a.a.a.j asyncClient;

	/**
	 * send a get request with asynchronous http params
	 * */
	public static void getWithParams(final Context ctxt, Header[] headers, String url, com.a.a.a.m params, com.a.a.a.c handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(ctxt, url, headers, params, handler);
	}
	/**
	 * send a get request with asynchronous http params
	 */
	public static void getWithParamsAndReset(final Context ctxt, Header[] headers, String url, com.a.a.a.m params, com.a.a.a.c handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		initClient(ctxt);
		clearClient();
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(ctxt, url, headers, params, handler);
	}
	/**
	 * send a post request with an http entity
	 */
	public static void postEntity(final Context ctxt, Header[] headers, String url, HttpEntity entity, com.a.a.a.c handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(ctxt, url, headers, entity, "", handler);
	}
	/**
	 * send a post request with an http entity
	 */
	public static void postEntityAndReset(final Context ctxt, Header[] headers, String url, HttpEntity entity, com.a.a.a.c handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		initClient(ctxt);
		clearClient();
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(ctxt, url, headers, entity, "", handler);
	}
	/**
	 * Get url
	 */
	public static void getUrl(final Context ctxt, String url, com.a.a.a.c handler) {
		setTimeout(Integer.parseInt(ctxt.getString(R.string.timeOutPeticiones)));
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(url, handler);
	}
	/**
	 * Pass socket factory to async client
	 */
	public static void send(TrustAllSocketFactory s) {
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(s);
	}
	/**
	 * If async client not used, instance a new one
	 * 
	 * @param ctxt = Context
	 */
	private static void initClient(Context ctxt) {
		if (asyncClient == null) {
			asyncClient = new com.a.a.a.j(ctxt);
			com.a.a.a.a_2 client = new com.a.a.a.a_2();
			client.a(asyncClient);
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
		com.a.a.a.a_2 client = new com.a.a.a.a_2();
		client.a(t);
	}
}
