/*
 * Keeps locally stored push-channel subscriptions in step with the push server. Subscribe,
 * unsubscribe and sync calls update NotificationStore and then post channel lists as JSON to the
 * server's subscribe or unsubscribe path. Outcomes are written to preference flags:
 * falloMigracion, falloSuscripcionCanal and migracion. A success also resets the cached
 * channel-list expiry, so collectSubscribedChannels rebuilds the list from SubscriptionTable.
 * registerDevice posts the device registration separately. The static sharedInstance is set only
 * by the constructor, so a SubscriptionManager must exist before collectSubscribedChannels is
 * called.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.notification.EventItem;
import com.fensaren.kirolbet.suscriptions.CompeticionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the push channel subscriptions and their local storage
 *
 */
public class SubscriptionManager {

    /**
     * Static so collectSubscribedChannels can reach the table without an instance. It stays null
     * until the first constructor runs.
     */
    private static SubscriptionTable sharedInstance = null;

    private Context context;

    /**
     * Filled by cacheColumnIndexes from the most recent cursor and only valid for reading that
     * cursor.
     */
    private int canalIndex, activadoIndex, fechaInicioIndex, nombreEventoIndex, competicionIndex;

    public SubscriptionManager(Context context) {
        this.context = context;
        ensureSharedInstance();
    }

    /**
     * Subscribes to a channel, or unsubscribes from it when it is not active
     *
     * @param url                The channel URL
     * @param imagen             The channel icon URL
     * @param fecha              The channels start date
     * @param nombreNotificacion The notification's name
     * @param activado           If the notification is active
     * @param desdeFallo         If it retries a failed subscription
     * @param esMigracion        If it is part of a migration
     */
    public void subscribeChannel(String url, String imagen, long fecha, String nombreNotificacion, int activado, boolean desdeFallo, boolean esMigracion) {

        AppLog.debug("com.parse.push", "Canal => " + url);

        // The local row is written before any network call, in both branches. The int goes into
        // the estado position and the boolean is always false here.
        saveSubscription(url, imagen, fecha, activado, nombreNotificacion, false);

        ArrayList<String> listaCanal = new ArrayList<String>();
        listaCanal.add(url);
        // Only 1 subscribes; any other value sends the channel to the unsubscribe path.
        if (activado == 1) {
            sendChannelsRequest(listaCanal, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_suscribir_a_canal_GCM), desdeFallo, esMigracion);
        } else {
            sendChannelsRequest(listaCanal, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_desuscribir_de_canal_GCM), desdeFallo, esMigracion);

        }
    }

    /**
     * Synchronizes channels with the push server
     *
     * @param alta        The channels the user subscribed to
     * @param baja        The channels the user unsubscribed to
     * @param desdeFallo  If it retries a failed subscription
     * @param esMigracion If it is part of a migration
     */
    public void syncChannels(ArrayList<String> alta, ArrayList<String> baja, boolean desdeFallo, boolean esMigracion) {
        AppLog.debug("arrayParse", "=> " + alta);

        // Empty lists send nothing. When both lists have entries, two independent requests go out
        // and may finish in either order.
        if (alta.size() > 0) {

            sendChannelsRequest(alta, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_suscribir_a_canal_GCM), desdeFallo, esMigracion);

        }
        if (baja.size() > 0) {

            sendChannelsRequest(baja, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_desuscribir_de_canal_GCM), desdeFallo, esMigracion);

        }
    }

    /** Load subscription state
     * @param url The subscription url
     */
    public CompeticionInfo loadSubscription(String url) {
        SubscriptionTable.openDatabase(); // queryNotifications closes its own open: this one keeps the cursor readable
        Cursor cursor = new NotificationStore(context).queryNotifications(url);
        cacheColumnIndexes(cursor);
        String channel = "";
        String eventName = "";
        String competition = "";
        long date = 0;
        int activated = 0;

        // Every matching row overwrites the locals, so the last row wins. With no rows, the result
        // holds "" strings and zeros.
        while (cursor.moveToNext()) {

            channel = cursor.getString(canalIndex);
            activated = cursor.getInt(activadoIndex);
            date = cursor.getLong(fechaInicioIndex);
            eventName = cursor.getString(nombreEventoIndex);
            competition = cursor.getString(competicionIndex);
        }
        cursor.close();
        SubscriptionTable.closeDatabase();

        return new CompeticionInfo(channel, eventName, date, competition, activated);
    }

    private void cacheColumnIndexes(Cursor cursor) {
        canalIndex = cursor.getColumnIndex("canal");
        activadoIndex = cursor.getColumnIndex("activado");
        fechaInicioIndex = cursor.getColumnIndex("fecha_inicio_evento");
        nombreEventoIndex = cursor.getColumnIndex("nombre_evento");
        // getColumnIndex returns -1 for a column that is not in the cursor.
        competicionIndex = cursor.getColumnIndex("idCompeticion");
    }

    /**
     * Creates a new subscription with the parameters
     *
     * @param url                The channel URL
     * @param imagen             The channel icon URL
     * @param fecha              The channels start date
     * @param nombreNotificacion The notification's name
     * @param estado             If the notification is active
     */
    public void saveSubscription(String url, String imagen, long fecha, int estado, String nombreNotificacion, boolean activado) {
        new NotificationStore(context).saveNotification(url, imagen, fecha, estado, nombreNotificacion, activado);
    }

    /**
     * Removes the stored subscription of a channel
     *
     * @param url The URL of the channel to remove
     */
    public void removeSubscription(String url) {

        new NotificationStore(context).deleteNotification(url);
    }

    /**
     * Deactivates the stored subscription of a channel
     *
     * @param url The channel to deactivate
     */
    public void deactivateChannel(String url) {
        // Works only on local storage; no server request is made.
        new NotificationStore(context).removeNotificationsFor(url);
    }

    /**
     * Saves every element of the passed array as new subscriptions
     *
     * @param subscripciones The list of subscriptions to save
     */
    public void saveAllSubscriptions(ArrayList<CompeticionInfo> subscripciones, boolean activado) {

        // The size is read once into j, and items are saved in list order.
        for (int i = 0, j = subscripciones.size(); i < j; i++) {

            CompeticionInfo subscripcion = subscripciones.get(i);

            // getNombre fills the url position and getCodigo fills the notification-name position,
            // and the same activado flag is applied to every item.
            saveSubscription(subscripcion.getNombre(), subscripcion.getImagen(), subscripcion.getFecha(), subscripcion.getEstado(), subscripcion.getCodigo(), activado);
        }
    }

    /**
     * Unsubscribe from a channel
     *
     * @param url         The subscription URL
     * @param desdeFallo  If it retries a failed subscription
     * @param esMigracion If it is part of a migration
     */
    public void unsubscribeChannel(String url, boolean desdeFallo, boolean esMigracion) {
        // The local row is removed first. A later server failure does not restore it; it only sets
        // the failure flag.
        removeSubscription(url);
        ArrayList<String> listaCanal = new ArrayList<String>();
        listaCanal.add(url);
        sendChannelsRequest(listaCanal, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_desuscribir_de_canal_GCM), desdeFallo, esMigracion);
    }

    /**
     * Sends a JSON request to the push notifications server to subscribe to or unsubscribe from a list of channels
     *
     * @param listaCanal  The channels to send
     * @param url         The available URL in the push server
     * @param desdeFallo  If it retries a failed subscription
     * @param esMigracion If it is part of a migration
     */
    public void sendChannelsRequest(ArrayList<String> listaCanal, String url, final boolean desdeFallo, final boolean esMigracion) {

        // The body holds DeviceId, EnterpriseId and the Channels array built from listaCanal.
        HttpUriRequest request = buildChannelsRequest(url, listaCanal);

        HttpEntity entity = getRequestEntity(request);

        // Set on the request so it is among the headers passed to the sender next.
        request.setHeader("Content-Type", "application/json");

        AppLog.debug("sus", "POST=> " + url + "  " + listaCanal);

        AppLog.debug("MIGRACION", "esMigracion => " + esMigracion);
        AppLog.debug("MIGRACION", "desdeFallo => " + desdeFallo);


        HttpRequestSender.postEntity(context, request.getAllHeaders(), url, entity, new com.loopj.android.http.TextHttpResponseHandler() {

            @Override
            public void onFailure(int it, Header[] headers, String cadena, Throwable throwable) {
                AppLog.debug("sus", "Failure canal POST=> " + it + "  " + "Status Code =>" + cadena);

                // A failure is recorded as the string "fallo": under falloMigracion for
                // migrations, otherwise under falloSuscripcionCanal.
                if (esMigracion) {
                    AppLog.debug("MIGRACION", "fallo migracion => ");
                    PrefsHelper.saveString("falloMigracion", "fallo", context);
                } else {
                    AppLog.debug("MIGRACION", "falloSuscripcionCanal => ");
                    PrefsHelper.saveString("falloSuscripcionCanal", "fallo", context);

                }
            }

            @Override
            public void onSuccess(int it, Header[] headers, String cadena) {
                // A successful migration clears falloMigracion and sets migracion to "done".
                if (esMigracion) {

                    AppLog.debug("MIGRACION", "ok migracion => ");

                    AppLog.debug("MIGRACION", "fallo migracion => ");
                    PrefsHelper.saveString("falloMigracion", "", context);
                    PrefsHelper.saveString("migracion", "done", context);
                    AppLog.debug("MIGRACION", "migracion => " + PrefsHelper.getString("migracion", context));
                }

                AppLog.debug("sus", "Success canal POST=> " + it + "  " + "Status Code POST=>" + cadena);

                // Only a retry clears falloSuscripcionCanal, so an ordinary success leaves an
                // earlier failure mark in place.
                if (desdeFallo) {
                    PrefsHelper.saveString("falloSuscripcionCanal", "", context);
                }
                AppLog.debug("suscriptionHg", "SuscriptionManager reseteada caducidad");
                // collectSubscribedChannels stores a future time under this key. Writing 0 puts
                // the expiry in the past, so the cached channel string counts as out of date.
                CacheManager.saveTimestamp("caducidadSubscriptionHg", 0, context);
            }
        });
    }

    /**
     * Builds a request to subscribe or unsubscribe from a list of channels
     *
     * @param url        The push server
     * @param listaCanal The channels to subscribe or unsubscribe
     * @return Builded request
     */
    private HttpUriRequest buildChannelsRequest(String url, ArrayList<String> listaCanal) {
        HttpUriRequest request = null;

        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();

        JSONObject data = new JSONObject();

        // Filled before build so RequestBuilder receives the complete body object.
        fillChannelsJson(data, listaCanal);

        try {
            // Unlike the ticket request, the JSON object is passed here as the request body.
            request = RequestBuilder.build(url, headers, "POST", params, data, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }


    /**
     * Fills a JSON object with the parameters to subscribe
     *
     * @param jsonObject The JSON object to fill
     * @param listaCanal The list of channels to subscribe
     */
    private void fillChannelsJson(JSONObject jsonObject, ArrayList<String> listaCanal) {
        try {
            JSONArray channelsJson = new JSONArray();

            for (String channel : listaCanal) {
                // Two channels "a" and "b" produce a body such as
                // {"DeviceId":id,"EnterpriseId":n,"Channels":["a","b"]}.
                channelsJson.put(channel);
            }

            if ("juegging".contains("lite")) {
                jsonObject.put("DeviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "lite");

            } else {
                jsonObject.put("DeviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
            // parseInt throws NumberFormatException on a non-numeric resource, and the catch below
            // only handles JSONException.
            jsonObject.put("EnterpriseId", Integer.parseInt(context.getString(R.string.cod_empresa)));

            jsonObject.put("Channels", channelsJson);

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
    private HttpEntity getRequestEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    /**
     * Registers the device with the push notifications server for automatically receiving messages
     *
     * @param token The push notifications token
     */
    public void registerDevice(String token) {

        AppLog.debug("REGIS", "Suscription manager TOKEN=> " + token);

        String url = context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_anadir_dispositivo_GCM);

        HttpUriRequest request = buildRegistrationRequest(url);

        HttpEntity entity = getRequestEntity(request);

        request.setHeader("Content-Type", "application/json");

        AppLog.debug("sus", "POST=> " + url + " " + LocaleManager.getSavedLanguage(context));

        // The request is built and logged before this check, but it is sent only for a non-empty
        // token. The body's RegistrationId comes from preferences, not from this parameter.
        if (token != null && !token.isEmpty()) {
            HttpRequestSender.postEntityAndReset(context, request.getAllHeaders(), url, entity, new com.loopj.android.http.TextHttpResponseHandler() {

                @Override
                public void onFailure(int it, Header[] headers, String cadena, Throwable throwable) {
                    AppLog.debug("sus", "SEND REGISTRATION FAIL POST=> " + it + "  " + "Status Code =>" + cadena);
                }

                @Override
                public void onSuccess(int it, Header[] headers, String cadena) {
                    AppLog.debug("sus", "SEND REGISTRATION OK POST=> " + it + "  " + "Status Code POST=>" + cadena);
                }
            });
        }
    }


    /**
     * Builds the request that registers the device
     *
     * @param url The push server
     * @return Builded request
     */
    private HttpUriRequest buildRegistrationRequest(String url) {
        HttpUriRequest request = null;

        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();
        JSONObject data = new JSONObject();
        fillRegistrationJson(data);

        try {
            request = RequestBuilder.build(url, headers, "POST", params, data, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }


    /**
     * Fills a JSON object with the parameters to register
     *
     * @param jsonObject The JSON object to fill
     */
    private void fillRegistrationJson(JSONObject jsonObject) {
        try {
            // Read from preferences under RegistrationToken.
            jsonObject.put("RegistrationId", PrefsHelper.getString("RegistrationToken", context));
            if ("juegging".contains("lite")) {
                jsonObject.put("DeviceType", "AndroidLite");
                jsonObject.put("DeviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "lite");

            } else {
                jsonObject.put("DeviceType", "Android");
                jsonObject.put("DeviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            }
            jsonObject.put("Enterprise", context.getString(R.string.empresa_GCM));
            jsonObject.put("Language", LocaleManager.getSavedLanguage(context));
            AppLog.debug("LOCALEMANAGER", "=>" + LocaleManager.getSavedLanguage(context));
            // toString(4) pretty-prints with four-space indentation and can itself throw
            // JSONException.
            AppLog.debug("smartphonenotificationsvc-sus", jsonObject.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Obtiene las suscripciones activas del usuario de la BD y las guarda en la cache
     *
     * @param context Contexto de la aplicacion
     * @return Los canales activos, cada uno precedido por una coma
     */
    public static String collectSubscribedChannels(Context context) {

        AppLog.debug("suscriptionHg", "GET suscriptionHg desde BD");

        String channelsAll = "";

        // Throws NullPointerException if no SubscriptionManager has been constructed yet, because
        // sharedInstance is still null.
        sharedInstance.openDatabase();

        // The rows are read while the database is open; the loop below only uses the returned
        // Vector.
        Vector<EventItem> subscripciones = sharedInstance.getSubscriptions();

        sharedInstance.closeDatabase();

        for (EventItem item : subscripciones) {
            // Si la notificacion esta activa
            if (item.isActive()) {
                // Each active URL gets a leading comma, so active "a" and "b" give ",a,b" and no
                // active rows give "".
                channelsAll = channelsAll + "," + item.getUrl();
            }

        }
        CacheManager.saveSubscription(channelsAll, context);

        // The expiry is now plus the resource value in milliseconds, the same key that a
        // successful channel request resets to 0.
        CacheManager.saveTimestamp("caducidadSubscriptionHg", System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadSubscriptionHg)), context);

        return channelsAll;
    }


    private void ensureSharedInstance() {
        // Set once per process, using the context of whichever caller first constructs a manager.
        if (sharedInstance == null) {
            sharedInstance = SubscriptionTable.getInstance(context);
        }
    }
}
