/*
 * Writes a downloaded list of competitions into the subscriptions database, then updates the
 * expiry times that decide when the list is downloaded again. The background step inserts every
 * item with one prepared statement inside one transaction, calling crearTablaCompeticiones first
 * when descargarTodo is set. onPostExecute reads the static size to tell success from failure. On
 * success it stores new expiry times and, when the subscriptions screen is active, reloads and
 * refreshes its competition list. On failure, an active screen only gets an error toast.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.suscriptions.FragmentListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompeticionesSaveTask extends AsyncTask<URL, Long,Long> {
    private static Context context;

    private JSONArray competiciones;
    private SharedPreferences preferences;
    /**
     * This field is static and set to the array length before any insert, and to 0 on a parse
     * failure. It is read in onPostExecute.
     */
    private static int size = 0;
    /**
     * When true, crearTablaCompeticiones runs before the inserts, and the cleanup expiry is also
     * renewed on success.
     */
    private boolean descargarTodo = false;

    public CompeticionesSaveTask(Context context, JSONArray competiciones, boolean descargarTodo) {
        this.context = context;
        this.competiciones = competiciones;
        this.descargarTodo = descargarTodo;
        preferences = PrefsHelper.getPrefs(context);
    }

    @Override
    protected Long doInBackground(URL... params) {
        insertCompeticiones(competiciones);
        return null;
    }

    @Override
    protected void onPostExecute(Long length) {
        onPostSaveCompeticiones(length);
    }

    private void insertCompeticiones(JSONArray json){
        SQLiteStatement statement = null;
        try{
            JSONObject jsonOption;

            // An empty array leaves size at 0: the transaction still commits, but
            // onPostSaveCompeticiones treats it as a failed download.
            size = json.length();

            SuscripcionesDb.abrirBaseDatos(context);

            SuscripcionesDb suscripcionesDb = new SuscripcionesDb();
            // The transaction begins before the optional crearTablaCompeticiones call, so that
            // call and all inserts end in the same terminarTransaccion.
            suscripcionesDb.iniciarTransaccion();

            if (descargarTodo) {
                SuscripcionesDb.crearTablaCompeticiones(context);
                AppLog.log("limpieza", "limpieza BD");
            }

            statement = suscripcionesDb.crearSentencia("INSERT INTO competiciones VALUES (?,?,?,?);", context);

            for(int i = 0 ; i < size ; i++) {
                jsonOption = json.getJSONObject(i);
                int value = jsonOption.getInt("value");
                String display = jsonOption.getString("display");
                String[] varios = {jsonOption.getString("varios")};
                SuscripcionesDb.guardarCompeticionDetalle(value, display, varios[0], 0, context, statement);
                AppLog.log("competiciones", "Competicion: "+ display + " value: " + value);
            }
            statement.close();
            suscripcionesDb.marcarTransaccionCorrecta();
            suscripcionesDb.terminarTransaccion();
            SuscripcionesDb.cerrarBaseDatos(context);
        }catch (JSONException e)
        {
            e.printStackTrace();
            // Only the loop throws this: its statement is closed, its transaction rolled back and
            // nothing counts as downloaded.
            statement.close();
            SuscripcionesDb.getInstance().terminarTransaccion();
            SuscripcionesDb.cerrarBaseDatos(context);
            size = 0;
        }
    }
    protected void onPostSaveCompeticiones(Long result){
        // The static screen objects, its progress bar and fragment lists, are touched only when
        // ListadoSuscripciones.active is set.
        if(ListadoSuscripciones.active){
            ListadoSuscripciones.progressBar.setVisibility(View.GONE);

            if(size > 0) {
                updateCaducidad("Competiciones");
                if (descargarTodo) {
                    updateLimpiezaCaducidad();
                }
                FragmentListadoSuscripciones.loadCompetitions(context);
                FragmentListadoSuscripciones.refreshAdapter();
            }else{
                showToast(context.getString(R.string.error_descarga_competiciones));
            }
        }else{
            // With the screen inactive, a failed download changes nothing, so the old expiry times
            // stay in place.
            if(size > 0){
                updateCaducidad("Competiciones");
                if (descargarTodo) {
                    updateLimpiezaCaducidad();
                }
            }
        }
    }

    public void updateCaducidad(String nombre){
        AppLog.log("caducidadSuscripciones","Actualizada caducidad competiciones");
        SharedPreferences.Editor editor = preferences.edit();
        // The key ties the expiry to community and language, for example
        // caducidadCompeticiones_5_es. The value is now plus the configured milliseconds, so now
        // 1000 and 3600000 give 3601000. commit writes synchronously on the calling thread.
        String key = "caducidad" + nombre + "_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context);

        editor.putLong(key, System.currentTimeMillis() + (Long.valueOf(context.getString(R.string.caducidadSuscripcionesMiliseconds))));
        editor.commit();
    }

    private void updateLimpiezaCaducidad(){
        AppLog.log("caducidadSuscripciones","Actualizada caducidad limpieza competiciones");
        String key = "caducidadLimpiezaCompeticiones";
        // Stored under one fixed key, not per community or language, as now plus the cleanup
        // duration.
        long caducidadLimpieza = System.currentTimeMillis() + (Long.valueOf(context.getString(R.string.caducidadLimpiezaCompeticionesMiliseconds)));
        PrefsHelper.saveLong(key, caducidadLimpieza, context);
    }

    private void showToast(String text){ Toast.makeText(context, text, Toast.LENGTH_LONG).show(); }
}
