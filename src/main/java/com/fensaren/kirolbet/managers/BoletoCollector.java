/*
 * Sends a charge request for one ticket when the device is online at construction time and reports
 * the outcome to the web page through its JavaScript callback. On HTTP 200 the server JSON is
 * passed to the page as is. If the ticket was not charged before and the server's Resultado is
 * "1", the ticket's datos.sitCob is set to 1 and the ticket is handed to BoletosUpdateTask for
 * saving. Network failures and non-200 statuses send {"rdoCobro":"false"} to the same callback.
 * Everything starts from the constructor; callers never call another method.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.web.WebViewManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests the charge of a ticket and saves the charged ticket
 */
public class BoletoCollector {

    /**
     * Changed in place by processResponse, which sets sitCob before the ticket is saved.
     */
    private final JSONObject boletoData;
    private Context context;
    /**
     * Passed unchanged to BoletosUpdateTask; nothing in this class changes it.
     */
    private int limitMode = 1;
    private boolean alreadyCharged;

    /**
     * Creates a ticket collector
     *
     * @param context  Application's context
     * @param boleto   JSON ticket data to save
     * @param cobrado  If it's already charged
     */
    public BoletoCollector(Context context, JSONObject boleto, Boolean cobrado) {
        this.context = context;
        // Unboxing the Boolean parameter throws NullPointerException if null is passed.
        alreadyCharged = cobrado;
        boletoData = boleto;

        // When offline, no request is sent and the page receives no callback at all.
        if (NetworkHelper.isConnected(this.context)) {
            requestCharge();
        }
    }

    /**
     * Ticket charge
     */
    private void requestCharge() {

        // The URL is the saved host, a slash, and the charge path from resources.
        String url = PrefsHelper.getHost(context) + "/" + context.getString(R.string.link_cobro_boleto_kp);

        // The request is built only to take its headers and body; HttpRequestSender sends a new
        // POST from these parts.
        HttpUriRequest request = buildRequest(url);
        Header[] headers = request.getAllHeaders();
        HttpEntity entity = extractEntity(request);

        HttpRequestSender.postEntity(context, headers, url, entity, new com.loopj.android.http.JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                AppLog.debug("CobroBoletos", "Response=>" + response + "  " + "Status Code =>" + statusCode);

                handleResponse(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Every failure reaches the page the same way, whatever the status or exception.
                notifyFailure();
            }
        });

    }

    /**
     * Receives the server response and saves it
     * @param statusCode Response code
     * @param response The JSON response from the server
     */
    protected void handleResponse(final int statusCode, final JSONObject response) {

        if (statusCode == HttpURLConnection.HTTP_OK) {

            // post runs loadUrl on the WebView's own UI thread.
            WebViewManager.webView.post(new Runnable() {
                @Override
                public void run() {
                    // The response's JSON text is inserted directly as the JavaScript call's
                    // object argument.
                    WebViewManager.webView.loadUrl("javascript:window.apiApp.cobroBoletoResult(" + response + ")");
                }
            });

            // Saving starts immediately and does not wait for the posted JavaScript call to run.
            processResponse(response);

        } else {
            notifyFailure();
        }
    }

    /**
     * Proccess the JSON response from the server and saves it
     * @param response The JSON response from the server
     */
    private void processResponse(JSONObject response) {
        JSONObject rdoCobro = null;

        JSONArray arrayBoletos = new JSONArray();
        try {

            // getJSONObject throws JSONException when the key is missing, so a response without
            // RdoCobroBoleto falls into the catch and nothing is saved.
            rdoCobro = response.getJSONObject("RdoCobroBoleto");

            if (rdoCobro != null) {

                String resultado = rdoCobro.getString("Resultado");

                // Si el boleto no estaba cobrado
                if (!alreadyCharged) {

                    // Compared as text: getString turns a numeric 1 into "1", so either form
                    // matches.
                    if (resultado.equals("1")) {
                        JSONObject dato = boletoData.getJSONObject("datos");
                        dato.put("sitCob", 1);

                        arrayBoletos.put(boletoData);

                        // The ticket is sent as a one-element array with false and the limit mode.
                        new BoletosUpdateTask(context, arrayBoletos, false, limitMode).execute();
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the user that the charge has failed
     */
    private void notifyFailure() {
        try {
            JSONObject rdoCobro = new JSONObject();
            rdoCobro.put("rdoCobro", "false");
            WebViewManager.webView.loadUrl("javascript:window.apiApp.cobroBoletoResult(" + rdoCobro + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the content entity of the passed request as an {@link HttpEntity}
     *
     * @param request The request from which the data will come
     * @return The request's content entity
     */
    private HttpEntity extractEntity(HttpUriRequest request) {
        // The cast works only for entity-enclosing requests, such as the POST built below.
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    /**
     * Builds the ticket charge request
     *
     * @param url        The charge URL
     * @return Builded request
     */
    private HttpUriRequest buildRequest(String url) {
        HttpUriRequest request = null;

        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();

        // Headers
        fillHeaders(headers);

        try {
            // A JSON POST with empty params and no body object, identified by the device's
            // ANDROID_ID and the saved language.
            request = RequestBuilder.build(url, headers, "POST", params, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Fills the map with the headers to send in the ticket request
     *
     * @param headers The map to fill
     */
    private void fillHeaders(Map<String, String> headers) {
    }


}
