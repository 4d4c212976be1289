/*
 * Fetches the map markers from the server and passes a successful JSON reply to MarkersSaveTask.
 * When online, the constructor sends the GET at once; otherwise it takes the error path, which
 * hides MapView's shared progress bar and shows a short toast. Request headers come from
 * RequestBuilder. A non-200 success or a JSON failure also ends in the error path.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.map.MapView;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class MarkersLoader {

	// Member Vars
	private Context context;
	private SharedPreferences prefs;
	private android.support.v7.app.ActionBar actionBar;

	public MarkersLoader(Context context, SharedPreferences prefs, android.support.v7.app.ActionBar actionBar) {
		this.context = context;
		this.prefs = prefs;
		this.actionBar = actionBar;

		if (NetworkHelper.isConnected(context)) fetchMarkers();
		else showError();
	}

	private void showError(){
		hideProgressBar();
		Toast.makeText(context, context.getString(R.string.errorObtenerMarkers), Toast.LENGTH_SHORT).show();
	}

	private void hideProgressBar(){
		// The progress bar is a static field on MapView and may not exist yet, so it is checked
		// for null before being hidden.
		if (MapView.progressBar!=null) {
			MapView.progressBar.setVisibility(View.GONE);
		}
	}

	private void fetchMarkers() {
		final String markersLink = context.getString(R.string.link_obtener_markers); // Get URL
		// A "/" separates host and path here, and the default-language placeholder is replaced in
		// the path before joining.
		String url = PrefsHelper.getHost(context) + "/" + LocaleManager.replaceDefaultLanguage(markersLink, context); // Build url
		Header[] header = buildRequestHeaders(url); // Build header
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		HttpRequestSender.getWithParams(context, header, url, params, new com.loopj.android.http.JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				AppLog.log("sus", "Response=>" + response + "  Status Code =>" + statusCode);

				handleMarkersResponse(statusCode, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e,
					JSONObject errorResponse) {
				AppLog.log("sus", "Response=>" + e + "  Status Code =>" + statusCode);

				showError();
			}
		});
	}
	/**
	 * Handle server response
	 */
	protected void handleMarkersResponse(int statusCode, JSONObject response){
		// The task receives the whole response through its constructor. The array passed to
		// execute holds a single null URL.
		if (statusCode==200) new MarkersSaveTask(context, actionBar, prefs, response).execute(new URL[]{null});
		else showError();
	}

	/**
	 * Build markers request header
	 *
	 * @param url
	 *            Request URL
	 * @return headers
	 */
	private Header[] buildRequestHeaders(String url) {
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
		// If RequestBuilder throws, an empty header array is used instead of null, so the GET is
		// still sent.
		return request == null ? new Header[0] : request.getAllHeaders();
	}
}
