/*
 * Downloads the competition list and hands it to CompeticionesSaveTask. The constructor always
 * starts the request without checking connectivity, and conSuscripciones is passed unchanged to
 * the save task. On failure, the shared progress bar in ListadoSuscripciones is hidden and an
 * error toast is shown.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class CompetitionsLoader {

    private Context context;
    private Boolean conSuscripciones;

    public CompetitionsLoader(Context context, boolean conSuscripciones){
        this.context = context;
        this.conSuscripciones = conSuscripciones;
        fetchCompetitions();
    }

    private void fetchCompetitions() {
        String linkResource = context.getString(R.string.link_obtener_competiciones);
        String serviceUrl = LocaleManager.replaceDefaultLanguage(linkResource, context);
        String host = PrefsHelper.getHost(context);
        String finalUrl = host + "/" +serviceUrl;

        Header[] headers = buildRequestHeaders(finalUrl);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        // getWithParamsAndReset is used here where the other loaders use getWithParams. The empty
        // RequestParams adds no query values.
        HttpRequestSender.getWithParamsAndReset(context, headers, finalUrl, params, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray competitions) {
                AppLog.debug("sus", "Response=>" + competitions + "  Status Code =>" + statusCode);
                AppLog.debug("caducidadSuscripciones", "------------ Descargadas competiciones");
                onCompetitionsResponse(statusCode, competitions);
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                hideProgress();
                showToast(context.getString(R.string.error_descarga_competiciones));
            }
        });
    }

    protected void onCompetitionsResponse(int statusCode, JSONArray competitions) {
        // A success callback with a non-200 status does nothing, leaving the progress bar as it
        // was.
        if(statusCode == HttpURLConnection.HTTP_OK) {
            // Casting null to URL makes it a single null element of the task's varargs, not a null
            // array.
            new CompeticionesSaveTask(context, competitions, conSuscripciones).execute((URL) null);
        }
    }


    /**
     * Uses the same build as the other loaders: a GET with ANDROID_ID and the saved language,
     * keeping only the headers. A build failure gives an empty array.
     */
    private Header[] buildRequestHeaders(String serviceUrl) {
        HttpUriRequest request = null;
        HashMap<String, String> headersMap = new HashMap<>();
        HashMap<String, String> queryParams = new HashMap<>();
        JSONObject bodyParams = new JSONObject();


        try {
            request = RequestBuilder.build(serviceUrl, headersMap, "GET", queryParams, bodyParams, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return request == null ? new Header[0] : request.getAllHeaders();
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The method is static, so code outside this class can call it. The null check covers the case
     * where no screen has set the shared progress bar.
     */
    public static void hideProgress() {
        if(ListadoSuscripciones.progressBar != null){
            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
        }
    }
}
