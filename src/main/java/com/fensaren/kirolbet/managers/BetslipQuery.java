/*
 * Queries the server for a list of betslip barcodes and routes the JSON array that comes back. The
 * constructor sends the request only when NetworkHelper reports a connection. fillParams builds
 * the listaBoletos query parameter and records each barcode in codigosBoleto in the same order;
 * asignarIds later uses that order to stamp an id onto the matching array element. For a 200
 * response with a non-empty array, onBoletosResponse takes one of three paths. The esKirolPocket
 * path saves the first betslip and hands it to the web view, the pending path may pass the first
 * betslip to BoletoCollector, and otherwise the whole array goes to BoletosUpdateTask.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.betslips.InfoPayout;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.web.WebViewManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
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

public class BetslipQuery {

    private Context context;
    /**
     * Barcodes in request order, appended by fillParams; entry i becomes the id of element i of
     * the response array in asignarIds.
     */
    private ArrayList<String> codigosBoleto = new ArrayList<String>();
    private int limitMode = 2;
    /**
     * Selects the BoletoCollector path in onBoletosResponse, but only when esKirolPocket is false,
     * since that flag is checked first.
     */
    private boolean pendiente;
    private boolean esKirolPocket;

    /**
     * The Boolean arguments are unboxed into primitive fields, so they must not be null. When
     * offline, nothing is sent and no callback ever runs.
     */
    public BetslipQuery(Context context, ArrayList<String> codigos, Boolean pendiente, Boolean esKirolPocket){
        this.context = context;
        this.pendiente=pendiente;
        this.esKirolPocket=esKirolPocket;

        if(NetworkHelper.isConnected(this.context)) {
            consultarBoletos(codigos);
        }
    }

    private void consultarBoletos(ArrayList<String> codigos) {
        // The URL is the stored host, a slash, then the resource path taken from the string
        // resources.
        String linkResource = context.getString(R.string.link_consulta_boletos_kp);
        String host = PrefsHelper.getHost(context);
        String finalUrl = host + "/" +linkResource;

        HttpUriRequest request = buildRequest(finalUrl, codigos);
        // A request that can't be built (a bad host setting) is not sent, as when offline.
        if (request == null) {
            return;
        }
        Header[] headers = request.getAllHeaders();
        // buildRequest always uses POST, so the cast to an entity-enclosing request in getEntity
        // holds.
        HttpEntity entity = getEntity(request);

        // Only the JSONArray success callback and the string failure callback are overridden. A
        // failure is only logged, so the caller gets no result.
        HttpRequestSender.postEntity(context, headers, finalUrl, entity, new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
                        AppLog.debug("ConsultaBoletos", "Response=>" + array + "  Status Code =>" + statusCode);
                        onBoletosResponse(statusCode, array);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                        AppLog.debug("ConsultaBoletos", "StatusCode =>" + statusCode + "Response =>" + throwable );
                    }


                }
        );
    }

    protected void onBoletosResponse(int statusCode, JSONArray array) {
        // A non-200 status, a null array or an empty array ends here with no action.
        if (statusCode == HttpURLConnection.HTTP_OK && array != null) {
            if (array.length() > 0) {
                asignarIds(array, codigosBoleto);
                InfoPayout.comprobarSiTieneInfoPayoutYRellenar(array);
                if (esKirolPocket) {
                    String kp = context.getString(R.string.config_kirolpocket);
                    // The esKirolPocket path also requires the config_kirolpocket resource to
                    // equal "1"; with any other value nothing further happens.
                    if (kp.equals("1")) {
                        try {
                            // Only the first element is used on this path, even when several
                            // barcodes were queried.
                            JSONObject boleto = array.getJSONObject(0);

                            // A betslip in the ResultLineasSorteos format skips the save but is
                            // still passed to the web view below.
                            if (!esFormatoLineasSorteos(boleto)) {
                                JSONObject datos = boleto.optJSONObject("datos");

                                // optJSONObject returns null when datos is absent or is not an
                                // object, so the save task runs only with an object to save.
                                if(datos != null) {
                                    AppLog.debug("antesBoletosSaver", "" + boleto.getJSONObject("datos"));
                                    new BoletosSaveTask(context, boleto, esKirolPocket).execute();
                                }
                            }
                            // The betslip's JSON text is spliced into the JavaScript call as an
                            // object literal. The static WebViewManager.webView must already be
                            // set when this runs.
                            WebViewManager.webView.loadUrl("javascript:window.apiApp.checkBoleto(" + boleto + ")");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (pendiente) {
                        //Si el boleto tiene situación normal, se actualiza. Si no, no.
                        try {
                            JSONObject boleto = array.getJSONObject(0);
                            boolean esFormatoLineasSorteos = esFormatoLineasSorteos(boleto);
                            if(!esFormatoLineasSorteos){
                                // Both sitCob and SitCobro are read with getString, so a missing
                                // key throws JSONException, which is caught below and skips
                                // collection. For example, datos.sitCob "0" creates a collector
                                // and "1" does nothing.
                                if (boleto.getJSONObject("datos").getString("sitCob").equals("0")) {
                                    new BoletoCollector(context, boleto, esFormatoLineasSorteos);
                                }
                            }else{
                                if (boleto.getString("SitCobro").equals("0")) {
                                    new BoletoCollector(context, boleto, esFormatoLineasSorteos);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        // A non-pending, non-KirolPocket query passes the whole array on, with
                        // limitMode 2.
                        new BoletosUpdateTask(context, array, false, limitMode).execute();
                    }
                }
            }
        }
    }



    //Array de codigobarras tiene el mismo numero de id
    private void asignarIds(JSONArray array, ArrayList<String> codigosBoleto) {
        try{
            // Element i gets codigosBoleto.get(i), so the ids are right only if the server answers
            // in request order. A JSONException stops the loop, leaving earlier elements stamped.
            for(int i = 0; i < array.length(); i++){
                JSONObject boleto = array.getJSONObject(i);
                boleto.put("id", codigosBoleto.get(i));
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    private HttpEntity getEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }


    /**
     * The data travels as query parameters and the JSON body is null. Null when the request can't
     * be built.
     */
    private HttpUriRequest buildRequest(String serviceUrl, ArrayList<String> codigos) {
        HttpUriRequest request = null;
        HashMap<String, String> headersMap = new HashMap<>();
        HashMap<String, String> urlQueryParams = new HashMap<>();

        fillParams(urlQueryParams, codigos);

        try {
            // Besides the POST method and query parameters, RequestBuilder receives the device's
            // ANDROID_ID and the saved language. An HttpException leaves request null.
            request = RequestBuilder.build(serviceUrl, headersMap, "POST", urlQueryParams, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Each barcode becomes {canal: "WEB", codBarras: barcode, nuevo: true}. For example, codes [A,
     * B] give listaBoletos as a two-object array string and codigosBoleto [A, B]. codEmp, lang and
     * isApp are added after the loop.
     */
    private void fillParams(Map<String, String> urlQueryParams, ArrayList<String> codigos) {
        try {
            JSONArray array = new JSONArray();
            for(String barcode : codigos){
                JSONObject objeto = new JSONObject();
                objeto.put("canal", "WEB");
                objeto.put("codBarras", barcode);
                objeto.put("nuevo", true);
                array.put(objeto);
                codigosBoleto.add(barcode);
            }
            urlQueryParams.put("listaBoletos", array.toString());
            urlQueryParams.put("codEmp", PrefsHelper.getCommunityId(context));
            urlQueryParams.put("lang", LocaleManager.getSavedLanguage(context));
            urlQueryParams.put("isApp", "true");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a betslip that has ResultLineasSorteos and lacks datos counts as that format; one that
     * has both keys is treated as the datos format.
     */
    private boolean esFormatoLineasSorteos(JSONObject boleto) {
        return !boleto.has("datos") && boleto.has("ResultLineasSorteos");
    }
}
