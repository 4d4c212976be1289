/*
 * Loads the list of communities for ElegirComunidad, either by downloading it or by letting that
 * screen load it itself. The constructor decides from the config_comunidades_sin_descarga resource
 * and the network state. A successful download is written to community.json in the app's files
 * directory. The screen is then told to reload, and a cache expiry time is stored.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.main.ElegirComunidad;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommunitiesLoader {

    private Context context;
    private SharedPreferences preferences;
    /**
     * May be null. Every call on it is guarded, so the download, the file write and the cache time
     * still happen without a screen.
     */
    private ElegirComunidad elegirComunidad;


    public CommunitiesLoader(Context context, ElegirComunidad elegirComunidad, SharedPreferences preferences){
        this.context = context;
        this.preferences = preferences;
        this.elegirComunidad = elegirComunidad;
        String sinDescarga = context.getString(R.string.config_comunidades_sin_descarga);

        // Outcomes: "0" while online downloads; "1" loads locally whether online or not; "0"
        // offline, or any other value, shows the no-communities toast.
        if(NetworkHelper.isConnected(this.context) && sinDescarga.equals("0")) {
            fetchCommunities();
        }
        else if(sinDescarga.equals("1")) {
            if(this.elegirComunidad!=null){
                this.elegirComunidad.loadCommunities();
            }
        }else{
            showNoCommunities();
        }
    }

    private void fetchCommunities() {
        String linkResource = context.getString(R.string.link_obtener_comunidades_api);
        // The host here comes from the host string resource, not the stored preference, and no
        // slash is inserted, so any separator must come from the two strings themselves.
        String host = context.getString(R.string.host);
        String serviceUrl = LocaleManager.replaceDefaultLanguage(linkResource, context);
        String finalUrl = host + serviceUrl;

        Header[] headers = buildRequestHeaders(finalUrl);
        com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
        // Only the JSONArray success callback and the JSONObject failure callback are overridden.
        // A failure shows the no-communities toast.
        HttpRequestSender.getWithParams(context, headers, finalUrl, params, new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray communities) {
                AppLog.debug("sus", "Response=>" + communities + "  Status Code =>" + statusCode);
                onCommunitiesResponse(statusCode, communities);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                AppLog.debug("sus", "Response=>" + throwable + "  Status Code =>" + statusCode);
                showNoCommunities();
            }
        });
    }

    protected void onCommunitiesResponse(int statusCode, JSONArray communities) {
        // A non-200 status writes nothing, reloads nothing and leaves the cache time unchanged.
        if(statusCode == HttpURLConnection.HTTP_OK) {
            saveCommunities(communities);
            if(this.elegirComunidad!=null){
                this.elegirComunidad.loadCommunities();
            }
            // The stored value is an absolute expiry: the current time plus
            // caducidadComunidadesMiliseconds. For example, 1,000,000 plus 3,600,000 gives
            // 4,600,000. That resource must parse as a long, or Long.valueOf throws
            // NumberFormatException.
            PrefsHelper.saveLong("communities_cache", System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadComunidadesMiliseconds)),context);
        }
    }

    private void saveCommunities(JSONArray communities) {
        FileWriter file = null;
        try {
            // Each successful download overwrites the file. On an IOException the catch closes the
            // writer and the read-back is skipped.
            file = new FileWriter(context.getFilesDir() + "/community.json");
            file.write(communities.toString());
            file.close();
            loadCommunitiesFromFile();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (file != null) file.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
        }
    }

    /**
     * Reads back the file just written and parses it as a JSON array. A read failure only prints
     * the stack trace.
     */
    private void loadCommunitiesFromFile() {
        Gson gson = new Gson();
        try {
            FileReader reader = new FileReader(context.getFilesDir() + "/community.json");
            gson.fromJson(reader, com.google.gson.JsonArray.class);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a GET request through RequestBuilder only to take its headers. A build failure yields
     * an empty array, so the call still goes out, just without those headers.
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

    private void showNoCommunities() {
        Toast.makeText(context, context.getString(R.string.mensajeSinComunidades), Toast.LENGTH_LONG).show();
    }


}
