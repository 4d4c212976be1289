/*
 * Downloads the teams of one competition and passes them to EquiposSaveTask, working with static
 * flags in SuscripcionesAdapter. The constructor reads the competition id and starts the request
 * at once. An error or an empty list hides the progress bar, shows a toast and sets cargando to
 * false and estaEnCompeticiones to true. A non-200 success only sets those two flags. A non-empty
 * 200 response starts the save task and clears cargando.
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
import com.fensaren.kirolbet.suscriptions.EventGroup;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SuscripcionesAdapter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class TeamsLoader {

    private Context context;
    private String nombre;
    private int competicionId;
    private EventGroup competicion;
    private int posicion;
    private SharedPreferences prefs;

    /**
     * competicion must not be null, because its id is read before anything else.
     */
    public TeamsLoader(Context context, EventGroup competicion, String nombre, int posicion){
        this.context = context;
        competicionId = competicion.getId();
        this.nombre = nombre;
        this.competicion=competicion;
        this.posicion=posicion;
        prefs = PrefsHelper.getPrefs(this.context);
        loadTeams();
    }

    private void loadTeams() {
        // The competition id is appended directly to the resource path before the language is
        // substituted. For example, id 12 adds "12" to the path.
        String linkResource = context.getString(R.string.link_obtener_equipos_de_una_competicion)+competicionId;
        String serviceUrl = LocaleManager.replaceDefaultLanguage(linkResource, context);
        String host = PrefsHelper.getHost(context);
        String finalUrl = host + "/" +serviceUrl;

        Header[] headers = buildRequestHeaders(finalUrl);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();

        // Both failure overloads go to onTeamsError, so string and JSON error bodies are handled
        // the same way.
        HttpRequestSender.getWithParams(context, headers, finalUrl, params, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseBody) {
                AppLog.debug("sus", "Response=>" + responseBody + "  Status Code =>" + statusCode);
                onEquiposResponse(statusCode, responseBody);
                // This runs after onEquiposResponse, so cargando is cleared even while
                // EquiposSaveTask may still be running.
                SuscripcionesAdapter.cargando = false;

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onTeamsError();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                onTeamsError();
            }


        });
    }

    protected void onTeamsError() {
        mostrarToast(context.getString(R.string.error_descarga_equipos));
        SuscripcionesAdapter.cargando = false;
        SuscripcionesAdapter.estaEnCompeticiones = true;
        ocultarProgreso();
    }

    private void mostrarToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    protected void onEquiposResponse(int statusCode, JSONArray equipos) {
        if(statusCode == HttpURLConnection.HTTP_OK) {
            // A 200 response must carry a non-null array. An empty list shows
            // no_hay_equipos_en_competicion instead of starting the save task.
            if(equipos.length()>0) {
                new EquiposSaveTask(context, competicion, nombre, posicion, equipos).execute((URL) null);
            }else{
                ocultarProgreso();
                mostrarToast(context.getString(R.string.no_hay_equipos_en_competicion));
                SuscripcionesAdapter.cargando = false;
                SuscripcionesAdapter.estaEnCompeticiones = true;
            }
        }else{
            // A non-200 success resets both flags, but it neither hides the progress bar nor shows
            // a toast.
            SuscripcionesAdapter.cargando = false;
            SuscripcionesAdapter.estaEnCompeticiones = true;

        }
    }


    /**
     * Only the headers of the built GET request are kept. A build failure gives an empty array,
     * and the request is still sent.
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

    /**
     * The method is static, so code outside this class can call it. The null check covers the case
     * where no screen has set the shared progress bar.
     */
    public static void ocultarProgreso() {
        if(ListadoSuscripciones.progressBar != null){
            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
        }
    }
}
