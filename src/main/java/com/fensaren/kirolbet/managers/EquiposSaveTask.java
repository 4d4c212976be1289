/*
 * Saves the teams downloaded for one competition into the subscriptions database and refreshes the
 * team list shown for it. The background step inserts each team that is not yet stored, inside one
 * transaction. It collects an EquipoSuscripcion per team with the follow state the database
 * returns, then passes that list to borrarEquiposNoSuscritos for the competition. onPostExecute
 * uses count, which the background step sets, to choose its branch. If count is above 0 it stores
 * a new expiry and reloads the teams at position; otherwise it shows a no-teams toast.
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
import com.fensaren.kirolbet.suscriptions.EquipoSuscripcion;
import com.fensaren.kirolbet.suscriptions.EventGroup;
import com.fensaren.kirolbet.suscriptions.FragmentListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SuscripcionesAdapter;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquiposSaveTask extends AsyncTask<URL, Long,Long> {
    private static Context context;

    private JSONArray equipos;

    private SharedPreferences preferences;

    private int competitionId;
    /**
     * nombre becomes part of the expiry key written by updateCaducidad.
     */
    private String nombre;
    /**
     * position is the list index passed to loadTeams when the save succeeds.
     */
    private int position;
    private EventGroup competicion;
    private int orden = 0;
    private int count;
    /**
     * bundles is rebuilt on each run and filled in array order.
     */
    private ArrayList<EquipoSuscripcion> bundles;

    public EquiposSaveTask(Context context, EventGroup comp, String nombre, int position, JSONArray equipos) {
        this.context = context;
        // getId is read here, so comp must not be null when the task is built.
        this.competitionId = comp.getId();
        this.nombre = nombre;
        this.competicion = comp;
        this.position = position;
        preferences = PrefsHelper.getPrefs(context);
        this.equipos = equipos;
    }

    @Override
    protected Long doInBackground(URL... params) {
        insertEquipos(equipos);
        return null;
    }

    @Override
    protected void onPostExecute(Long length) {
        onPostSaveEquipos(length);
    }

    private void insertEquipos(JSONArray json){
        try {
            AppLog.log("equipos", "Json => " + json);
            AppLog.log("equipos", "Competicion => "+ competicion);
            JSONObject jsonOption;

            AppLog.log("equipos", "ARRAY ==>" + json.length());
            // count is the array length, set before any insert, and 0 again if the save fails.
            // onPostSaveEquipos reads it to choose between refresh and the no-teams toast.
            count = json.length();

            bundles = new ArrayList<>();

            SuscripcionesDb.abrirBaseDatos(context);
            SuscripcionesDb suscripcionesDb = new SuscripcionesDb();

            // The statement is prepared before the transaction begins and is reused for every
            // team.
            SQLiteStatement statement = suscripcionesDb.crearSentencia("INSERT INTO suscripcionesEquipo VALUES (?,?,?,?);", context);
            suscripcionesDb.iniciarTransaccion();

            try {
                for(int i = 0 ; i < count ; i++){
                    jsonOption = json.getJSONObject(i);
                    int value = jsonOption.getInt("value");
                    String display = jsonOption.getString("display");
                    int favorito = 0;
                    // Every team is saved as not favorite, with its array index. The follow state the
                    // database returns goes into the bundle.
                    int siguiendo = SuscripcionesDb.guardarEquipoSiNoExiste(value, display, competitionId, favorito, context, statement, i);
                    bundles.add(new EquipoSuscripcion(value, display, orden, siguiendo));
                }
                suscripcionesDb.marcarTransaccionCorrecta();
            } finally {
                // Ends the transaction also when a team fails, rolling its inserts back.
                suscripcionesDb.terminarTransaccion();
            }
            // Runs after the transaction has ended, with bundles holding every team from this
            // download.
            suscripcionesDb.borrarEquiposNoSuscritos(bundles, context, competitionId);
            SuscripcionesDb.cerrarBaseDatos(context);
        }catch (Exception e){
            AppLog.log("exc", ""+e);
            count = 0;
            SuscripcionesDb.cerrarBaseDatos(context);
        }
    }

    /**
     * Runs on the UI thread. cargando is reset in both branches. An empty team list, or one that
     * failed to save, also sends the adapter back to the competitions level.
     */
    protected void onPostSaveEquipos(Long result){
        ListadoSuscripciones.progressBar.setVisibility(View.GONE);
        if(count > 0) {
            updateCaducidad(nombre);
            FragmentListadoSuscripciones.loadTeams(competicion, position);
            AppLog.log("lista", "refrescarListaAntes");
            FragmentListadoSuscripciones.refreshAdapter();
            AppLog.log("lista", "refrescarListaDespues");
            SuscripcionesAdapter.cargando = false;
        }else{
            showToast(context.getString(R.string.no_hay_equipos_en_competicion));
            SuscripcionesAdapter.cargando = false;
            SuscripcionesAdapter.estaEnCompeticiones = true;
            hideProgress();
        }
    }

    public void updateCaducidad(String nombre){
        SharedPreferences.Editor editor = preferences.edit();
        // Same key scheme as for competitions, with the competition name as nombre; for example,
        // now 1000 plus 3600000 stores 3601000.
        String key = "caducidad" + nombre + "_" + PrefsHelper.getCommunityId(context) + "_" + LocaleManager.getSavedLanguage(context);
        editor.putLong(key, System.currentTimeMillis() + (Long.valueOf(context.getString(R.string.caducidadSuscripcionesMiliseconds))));
        editor.commit();
    }

    private void showToast(String text){ Toast.makeText(context, text, Toast.LENGTH_LONG).show(); }

    /**
     * Static and null-checked, so it does nothing when the progress bar has not been set.
     */
    public static void hideProgress(){
        if(ListadoSuscripciones.progressBar!= null)
            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
    }
}
