/*
 * Reports an install or an update of the app to the server, and records the report as pending when
 * it can't be delivered. esActualizacion picks the endpoint, the body fields and the preference
 * keys. esPendiente marks a resend of an earlier report; a resend takes its version and date from
 * VersionTracker instead of the current values. When offline, on a failure callback, or without
 * insertOk 1, marcarPendiente stores the send date, but only on a first attempt. A confirmed send
 * clears the matching pending flag, which is keyed by community id.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoSender {

    private Context context;
    private String versionApp;
    private boolean esActualizacion;
    /**
     * The field is static and is replaced by each new instance; guardarFechaInstalacion and
     * guardarFechaActualizacion write through it.
     */
    private static android.content.SharedPreferences prefs;
    /**
     * Timestamp of this attempt. It is set in the constructor when offline, or in rellenarDatos
     * for a first attempt. It stays null on a pending resend, where marcarPendiente stores nothing
     * anyway.
     */
    private String fechaEnvio;
    private boolean esPendiente;
    private Integer resultadoInsert = null;


    public DeviceInfoSender(Context context, String versionApp, boolean esActualizacion,boolean esPendiente){
        this.context = context;
        this.versionApp = versionApp;
        this.esActualizacion=esActualizacion;
        this.esPendiente = esPendiente;
        prefs = PrefsHelper.getPrefs(this.context);


            if(NetworkHelper.isConnected(this.context)){
                enviarInfo();
            }else{
                // When offline, the timestamp is taken here, because rellenarDatos never runs.
                fechaEnvio = VersionTracker.getCurrentTimestamp();
                marcarPendiente();
            }

    }

    private void enviarInfo() {
        String linkResource = esActualizacion ? context.getString(R.string.link_enviar_info_actualizacion_dispositivo) : context.getString(R.string.link_enviar_info_instalacion_dispositivo);
        String serviceUrl = LocaleManager.replaceDefaultLanguage(linkResource, context);
        String host = PrefsHelper.getHost(context);
        String finalUrl = host + "/" +serviceUrl;

        // buildRequest always uses POST, so the cast in getRequestEntity matches the request type.
        HttpUriRequest request = buildRequest(finalUrl);
        Header[] headers = request.getAllHeaders();
        HttpEntity entity = getRequestEntity(request);

        // Only the JSONObject success callback and the string failure callback are overridden.
        // That failure callback marks the report pending.
        HttpRequestSender.postEntity(context, headers, finalUrl, entity, new com.loopj.android.http.JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                        AppLog.debug("enviaInfo", "enviar Info OK ,esactu=>"+esActualizacion);
                        AppLog.debug("enviaInfo", "Response=>" + jsonObject + "  Status Code =>" + statusCode);
                        onEnvioResponse(statusCode, jsonObject);

                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                        AppLog.debug("enviaInfo", "StatusCode =>" + statusCode);
                        AppLog.debug("enviaInfo", "no se ha podido enviar => "+esPendiente);
                        marcarPendiente();

                    }

        }
        );
    }

    /**
     * A pending resend that fails again writes nothing, so the date stored on the first attempt is
     * kept.
     */
    protected void marcarPendiente() {
        if(!esPendiente){
            AppLog.debug("actu", "no se ha podido enviar y no es pendiente, se guarda como pendiente");
            guardarFechaPendiente(fechaEnvio);
        }
    }

    private HttpEntity getRequestEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    protected void onEnvioResponse(int statusCode, JSONObject jsonObject) {
        // The version is saved before the status is checked, so it is recorded whether or not the
        // server accepted the report.
        VersionTracker.saveLastVersionCode(versionApp);
        if(statusCode == HttpURLConnection.HTTP_OK){

            // Success requires insertOk to be 1. Any other value, a missing one, or a non-200
            // status, marks the report pending.
            resultadoInsert = jsonObject.optInt("insertOk");

            if(resultadoInsert==1){
                if (esActualizacion){
                    AppLog.debug("actu", "actualizacion enviada correctamente");
                    // For example, an update report for community 7 with insertOk 1 sets
                    // infoActualizacionPendiente_7 to false.
                    VersionTracker.saveBoolean("infoActualizacionPendiente_"+PrefsHelper.getCommunityId(context),false);

                }else{
                    AppLog.debug("actu", "instalacion enviada correctamente");
                    VersionTracker.saveBoolean("infoInstalacionPendiente_"+PrefsHelper.getCommunityId(context),false);
                }
            }else{
                marcarPendiente();
            }
        }else{
            marcarPendiente();
        }
    }

    /**
     * Writes to fechaActualizacion or fechaInstalacion, matching the kind of report.
     */
    private void guardarFechaPendiente(String fecha) {
        if (esActualizacion) {
            AppLog.debug("actu", "Fecha actu pendiente seteada");
            guardarFechaActualizacion(fecha);
        } else {
            AppLog.debug("actu", "Fecha instalacion pendiente seteada");
            guardarFechaInstalacion(fecha);
        }



    }

    private HttpUriRequest buildRequest(String serviceUrl) {
        HttpUriRequest request = null;
        HashMap<String, String> headersMap = new HashMap<>();
        HashMap<String, String> urlQueryParams = new HashMap<>();


        JSONObject map = new JSONObject();
        rellenarDatos(map);

        try {
            request = RequestBuilder.build(serviceUrl, headersMap, "POST", urlQueryParams, map, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * An update body holds only IdUnico, VersionApp and Fecha. An install body also carries
     * Dispositivo (Build.MODEL), SO, VersionSO, TipoDisp and CodJuego. A JSONException leaves the
     * body with whatever fields were put before it.
     */
    private void rellenarDatos(JSONObject map) {
        try {
            String idUnico = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            map.put("IdUnico", idUnico);


            if(esActualizacion) {

                if (esPendiente) {
                    map.put("VersionApp", VersionTracker.getSavedUpdateVersion());
                    map.put("Fecha", VersionTracker.getUpdateDate());
                } else {
                    map.put("VersionApp", versionApp);
                    // Storing the timestamp in fechaEnvio means a later failure saves the same
                    // date that was sent.
                    fechaEnvio = VersionTracker.getCurrentTimestamp();
                    map.put("Fecha", fechaEnvio);
                }
            }else{

                    int tipoDisp = obtenerTipoDispositivo();
                    map.put("Dispositivo", Build.MODEL);
                    String codJuego = context.getString(R.string.codJuego);
                    map.put("SO", context.getString(R.string.so));


                    if (esPendiente) {
                        map.put("VersionApp", VersionTracker.getSavedInstallVersion());
                        map.put("Fecha", VersionTracker.getInstallDate());

                    } else {
                        map.put("VersionApp", versionApp);
                        fechaEnvio = VersionTracker.getCurrentTimestamp();
                        map.put("Fecha", fechaEnvio);
                    }
                    map.put("VersionSO", Build.VERSION.RELEASE);
                    AppLog.debug("enviaInfo", ""+tipoDisp);
                    map.put("TipoDisp", tipoDisp);
                    map.put("CodJuego", codJuego);


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 2: tablet, 1: otro dispositivo
    private int obtenerTipoDispositivo() {
        int resultado;
        boolean isTablet = TabletChecker.isTablet(context);
        if (isTablet) {
            resultado=2;
        }else{
            if (!isTablet) {
                resultado=1;
            } else {
                resultado=0;
            }
        }
        return resultado;
    }

    public void guardarFechaInstalacion(String fecha) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fechaInstalacion", fecha);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    public void guardarFechaActualizacion(String fecha) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fechaActualizacion", fecha);
        editor.commit();
    }
}
