/*
 * Registers the device's messaging token with the notification backend on a worker thread.
 * onHandleIntent stores the token from the "token" extra, then sendRegistrationToServer builds a
 * JSON POST whose body addDeviceInfo fills from that stored token, the device ID, language and
 * company string. The request is built with RequestBuilder, then its entity and headers are passed
 * to HttpRequestSender, whose callbacks only log. Afterwards "sentTokenToServer" records whether
 * the attempt threw, and a local "registrationComplete" broadcast is sent.
 */
package com.fensaren.kirolbet.notification;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.loopj.android.http.TextHttpResponseHandler;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.HttpRequestSender;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.http.RequestBuilder;

import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationIntentService extends IntentService{

    private static final String[] topics = {"global"};

    public GcmRegistrationIntentService() {
        // The string passed to super names the IntentService worker thread.
        super("RegIntentService");
    }

    /**
     * IntentService runs this on its single worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PrefsHelper.getPrefs(this);

        try {
            com.google.android.gms.iid.InstanceID.getInstance(this);


            String tk = intent.getStringExtra("token");

            AppLog.debug("REGIS", "SENDERID=> " + getString(R.string.gcm_defaultSenderId));
            // A null or empty token skips storing and sending, leaves the flag unchanged, and
            // still sends the broadcast below.
            if ((tk != null) && !tk.isEmpty()) {
                // Must come before sendRegistrationToServer: addDeviceInfo reads RegistrationId
                // back from preferences, not from the parameter.
                PrefsHelper.saveString("RegistrationToken", tk, this);
                sendRegistrationToServer(tk);
                // Set to true once the POST has been handed to the sender, before any reply
                // arrives, so a failed HTTP response still leaves the flag true.
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
            }

        } catch (Exception e) {

            // Any exception while storing or building the request, including a failed cast in
            // getRequestEntity, lands here and marks the token as not sent.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to third-party servers.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        AppLog.debug("REGIS", "TOKEN=> " + token);
        // Host and path come from separate string resources and are joined without a separator, so
        // the host resource must end where the path begins.
        String url= this.getString(R.string.host_temporal_GCM) + this.getString(R.string.link_anadir_dispositivo_GCM);
        HttpUriRequest request = this.buildRequest(url);
        // The JSON body is taken back out of the built request so it can be passed to postEntity
        // as a separate argument.
        HttpEntity entity = this.getRequestEntity(request);
        // Set on the request before getAllHeaders is read, so the Content-Type is included in the
        // headers passed to the sender.
        request.setHeader("Content-Type", "application/json");

        // No se comprueba si los datos se mandan correctamente.
        HttpRequestSender.postEntity(this, request.getAllHeaders(), url, entity, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                AppLog.debug("sus", "GCM REG INTENT SEND REGISTRATION FAIL POST=> " + statusCode + "  Status Code =>" + responseBody);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String s) {
                AppLog.debug("sus", "GCM REG INTENT SEND REGISTRATION OK POST=> " + statusCode + "  Status Code POST=>" + s);
            }

        });
    }

    /**
     * Añade al JSON los datos del dispositivo necesarios en el registro
     * @param data Payload JSON donde enviaremos los datos necesarios en el registro
     */
    private void addDeviceInfo(JSONObject data ) {

        try {
            // Reads the token from preferences, so it sends whatever onHandleIntent last saved.
            data.put("RegistrationId", PrefsHelper.getString("RegistrationToken", this));

            if ("exampleflavor".contains("lite")) {
                data.put("DeviceType", "AndroidLite");
                String androidId = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                String deviceID = androidId + "lite";
                data.put("DeviceId", deviceID);
            } else {
                data.put("DeviceType", "Android");
                // ANDROID_ID identifies the device to the backend; the same value is passed to
                // RequestBuilder in buildRequest.
                data.put("DeviceId", android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            }

            // The language is the one saved in LocaleManager, not the system locale.
            data.put("Language", LocaleManager.getSavedLanguage(this));
            data.put("Enterprise", this.getString(R.string.empresa_GCM));

            // toString(4) pretty-prints with four-space indents for the log only; the payload
            // itself is not altered.
            AppLog.debug("smartphonenotificationsvc-gcm", data.toString(4));
        } catch (JSONException e) {
            // A JSONException stops adding fields, and the partly filled payload is still sent.
            e.printStackTrace();
        }
    }

    /**
     *
     * @param requestBase Request Builded
     * @return Entity del request. Habra que cambiar el tipo si se quiere mandar un objeto mandar otro cliente como por ejemplo un RequestParams entre otros.
     */
    private HttpEntity getRequestEntity(HttpUriRequest requestBase) {
        // The cast requires RequestBuilder to return an entity-enclosing request for POST; any
        // other type throws ClassCastException.
        HttpEntityEnclosingRequestBase enclosingRequest = (HttpEntityEnclosingRequestBase)requestBase;
        return enclosingRequest.getEntity();
    }


    /**
     * Request a medida con los headers y payload correspondiente.
     * @param url Url a la que se realiza el reques.
     * @return HttpUriRequest Request listo para ser mandando usando el cliente correspondiente.
     */
    private HttpUriRequest buildRequest(String url) {
        HttpUriRequest builded =null;
        // The header and parameter maps stay empty, so the payload, device ID and language are the
        // only inputs to the built request.
        HashMap<String, String> headers= new HashMap<>();
        HashMap<String, String> params= new HashMap<>();

        JSONObject payload = null;
        payload = new JSONObject();
        // addDeviceInfo fills the payload in place before it is handed to RequestBuilder.
        this.addDeviceInfo(payload);
        try {
            builded = RequestBuilder.build(url, headers, "POST", params, payload, android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(this));
        } catch (HttpException e) {
            e.printStackTrace();
        }
        // Returns null when RequestBuilder throws HttpException; the caller then fails inside the
        // try in onHandleIntent.
        return builded;
    }

}
