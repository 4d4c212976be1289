/*
 * Runs the import for one downloaded JSON payload. doInBackground hands the payload to
 * saveLocales, which parses each entry of "locales" with parseLocale, writes it through one
 * compiled INSERT inside a transaction and adds its map marker. onPostExecute then calls
 * onDownloadFinished on the main thread, which uses localeCount to choose between storing a new
 * expiry and showing markers, or showing an error toast. The task shares state through its static
 * context and MapView's static fields (progressBar, spinnerMenuItem, instance and the
 * nearest-local flags), so MapView must be set up before the task is executed.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.LocaleTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.map.MapMarkers;
import com.fensaren.kirolbet.map.MapView;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the locales from the given JSON into the database and adds a map marker for each one, then
 * updates the static MapView state once it finishes.
 */
public class MarkersSaveTask extends AsyncTask<URL, Integer, Long> {


    private static Context context;
    private JSONObject json;
    /**
     * Set in the background by saveLocales and read in onDownloadFinished; AsyncTask makes writes
     * made in doInBackground visible to onPostExecute.
     */
    private int localeCount;
    /**
     * Only used to write the haTerminado flag; the expiry is saved through PrefsHelper with the
     * static context instead.
     */
    SharedPreferences preferences;
    private android.support.v7.app.ActionBar actionBar;


    /**
     * Creates a new async task to save the downloaded markers.
     *
     * @param context       context.
     * @param actionBar     action bar.
     * @param preferences   application preferences.
     * @param json          json data containing all markers information.
     */
    public MarkersSaveTask(Context context, android.support.v7.app.ActionBar actionBar, SharedPreferences preferences, JSONObject json) {
        // The field is static, so every instance uses the context of the most recently constructed
        // task.
        MarkersSaveTask.context = context;
        this.preferences = preferences;
        this.json = json;
        this.actionBar = actionBar;
    }


    /**
     * The URL arguments are never read; the payload to save comes from the json field set by the
     * constructor.
     */
    protected Long doInBackground(URL... urls) {

        // 1) Se guardan todos los locales en la BD y se incluyen como markers
        saveLocales(json);

        // Always returns null. onDownloadFinished decides between success and error from
        // localeCount, not from this result.
        return null;
    }


    /*--------------------------------------------------------------------- EXTRAER DATOS DE LOS LOCALES ----------------------------------------------------------------------*/


    /** Parsea las propiedades de cada local y lo guarda en la BD como markers */
    private void saveLocales(JSONObject json) {

        // Only JSONException is caught here. localeCount is set before the loop, so a failure
        // partway through still counts as success in onDownloadFinished.
        try {

            JSONArray jsonArray = json.getJSONArray ("locales");
            // onDownloadFinished reads localeCount later. If it stays 0, from an empty array or a
            // JSONException thrown before this line, the error toast is shown instead of saving an
            // expiry.
            localeCount = jsonArray.length();

            AppLog.debug("empieza", "empieza =>" + localeCount);

            LocaleTable table = new LocaleTable();
            // Compiled once and rebound for every locale inside the loop.
            SQLiteStatement statement = table.compileStatement("INSERT INTO locales VALUES (?,?,?,?,?,?);", context);

            // Clears the old rows before inserting, so the table holds only this download's
            // locales.
            table.beginTransaction();

            for (int i = 0; i < localeCount; i++) {

                AppLog.debug("bckg", "" + i);

                // Throws JSONException when element i is not an object, which ends the loop so
                // later locales get neither a row nor a marker.
                JSONObject item = jsonArray.getJSONObject(i);
                // parseLocale catches its own JSONException, so a malformed item does not stop the
                // loop here; its PlaceInfo, with default values, is still inserted and marked.
                PlaceInfo data = parseLocale(item);


                // Index i is stored as the first column, so rows are numbered 0 to n-1 in JSON
                // order. The row is written before its marker is added.
                bindLocale(statement, i, data);


                // Marker del local
                MapMarkers.addLocalMarker( data.getLatitude(), data.getLongitude(), data.getTitle(), data.getDescription(), data.getCode(), context);

            }

            table.setTransactionSuccessful();
            table.endTransaction();

            AppLog.debug("bckg", "termina");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /** Hace bind de los values del raw sql statement, para asi guargarlos en la BD de manera más eficiente y optimizada
     * @param position  i index = position.
     * @param data      local data.  */
    private void bindLocale(SQLiteStatement statement, int position, PlaceInfo data) {

        // Drops the previous row's values so no binding carries over to this row.
        statement.clearBindings();
        // The int index is bound as a double.
        statement.bindDouble(1, position);
        // Parameters follow the INSERT column order: index, latitude, longitude, title,
        // description, type code.
        statement.bindDouble(2, data.getLatitude());
        statement.bindDouble(3, data.getLongitude());
        statement.bindString(4, data.getTitle());
        statement.bindString(5, data.getDescription());
        statement.bindLong(6, data.getCode());
        // Runs the insert with the current bindings; the compiled statement is reused for the next
        // row.
        statement.execute();
    }


    /** Lee, extrae y formatea los datos del JSON.
     * @param item current JSONObjectItem. */
    private PlaceInfo parseLocale(JSONObject item) {

        double latitude = 0;
        double longitude = 0;

        String poblacion = null;

        String title = null;
        String description = null;

        int code = 0;

        try {

            // A missing name, address or town reads as empty. Any other missing key stops parsing
            // at that point: the remaining fields keep their defaults (0 or null), and the partly
            // filled PlaceInfo is still returned.
            latitude = item.getDouble("Latitud");
            longitude = item.getDouble("Longitud");
            title = item.optString("descLocal");
            description = item.optString("direccion");
            poblacion = item.optString("descPoblacion");

            AppLog.debug("descPobla", poblacion);

            poblacion = formatPopulation(poblacion);

            description = normalizeAddress(description);

            // The town is appended only when it is not empty. For example, description "x" and
            // town "y" give "x (y)".
            if(!poblacion.equals("")) description = description + " (" + poblacion + ")";

            // Read last, so a missing or non-integer tipoLocal leaves code at 0 while the
            // coordinates, title and description are already filled.
            code = item.getInt("tipoLocal");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // poblacion is the formatted town, or null if latitude or longitude was missing; the same
        // town also appears inside description.
        return new PlaceInfo(latitude, longitude, title, description, poblacion, code);
    }

    /**
     * For example "bilbao-norte/x" gives "Bilbao-norte": only the very first character is
     * upper-cased, and an empty town stays empty. The input must not be null.
     */
    private String formatPopulation(String poblacion) {
        // Keeps only the text before the first '/', so "X/Y" gives "X". Hyphens are spaced before
        // capitalizing, and any " - " in its result is joined back to "-".
        return org.apache.commons.lang3.StringUtils.capitalize(poblacion.split("\\/", 2)[0].replace("-"," - ")).replace(" - ","-");
    }

    /**
     * For example "GRAN VIA 5" after a leading tab gives "Gran via 5"; only the first character
     * ends up upper-cased.
     */
    private String normalizeAddress(String address) {
        // Removes tabs and lowercases with the app's current locale before capitalizing.
        return org.apache.commons.lang3.StringUtils.capitalize(address.replaceAll("\t", "").toLowerCase(LocaleManager.getCurrentLocale()));
    }


    /*--------------------------------------------------------------------- ASYNCTASK CALLBACKS ----------------------------------------------------------------------*/


    /**
     * {@inheritDoc}
     */
    protected void onPostExecute(Long result) {
        // Runs on the main thread, which onDownloadFinished needs because it changes views and
        // MapView state; result is always null.
        onDownloadFinished(result);
    }


    /**
     * Saves timestamp in shared preferences and update the map view.
     *
     * @param result request result (null).
     */
    protected void onDownloadFinished(Long result) {
        // Opened before the branch and committed at the end, so the finish flag is written
        // whichever branch runs.
        SharedPreferences.Editor editor = preferences.edit();

        //Guarda la caducidad en las preferencias
        if (localeCount > 0) {
            // The expiry is an absolute time: now plus the configured milliseconds. For example,
            // now 1,000,000 and "3600000" store 4,600,000. The resource must hold a plain integer,
            // or Long.valueOf throws NumberFormatException.
            PrefsHelper.saveLong(
                    "markers_" + PrefsHelper.getCommunityId(context),
                    System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadMarkersMiliseconds)),
                    context);

            // Any soloCajeros value other than exactly "1" takes the all-markers branch.
            if (context.getString(R.string.soloCajeros).equals("1"))
                MapView.showCashierMarkers();
            else {
                // The downloaded markers are drawn here, as the filter's first position does.
                MapView.showAllMarkers();
                MapView.spinnerMenuItem.setVisible(true);
            }

            hideLoading();
            // Without the permission the downloaded shops are fitted in view, as onMapLoaded does for stored ones.
            if (!PermissionHelper.hasPermission(MapView.instance, 701)) MapView.zoomToMarkers();

            AppLog.debug("cercano", "descargaCompletada");
            // Nearest is shown at most once, and only when it was requested. Without the
            // permission, it stays pending and permission is requested.
            if (MapView.openedFromLocales && !MapView.nearestCentered) {
                if (PermissionHelper.hasPermission(MapView.instance, 701)) {
                    MapView.showNearestLocal(context);
                    MapView.nearestCentered = true;
                    MapView.openedFromLocales = false;
                } else
                    MapView.requestLocationPermission();
            }

        } else {
            // The spinner is hidden on both branches, so it does not stay visible after the task.
            hideLoading();
            Toast.makeText(context, context.getString(R.string.errorObtenerMarkers), Toast.LENGTH_LONG).show();
        }

        // Set on both success and failure, through this separate editor rather than PrefsHelper.
        editor.putBoolean("haTerminado", true);
        // commit writes synchronously, so the flag is stored before onDownloadFinished returns.
        editor.commit();
    }


    /**Hide loading spinner view. */
    public static void hideLoading() {
        // MapView.progressBar must already be set, or this throws NullPointerException; GONE also
        // frees the space it took in the layout.
        MapView.progressBar.setVisibility(View.GONE);
    }

}
