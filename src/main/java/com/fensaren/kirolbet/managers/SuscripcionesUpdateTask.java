/*
 * Reconciles the follow choices made on the subscriptions screen with the local subscriptions
 * database, then hands the net changes to SubscriptionLoader. syncSuscripciones walks the static
 * competition list and writes each loaded competition through updateCompeticion, which calls
 * updateCompeticionDetails and then followEquipos or syncEquipos, and reloads its teams. It then
 * turns ListadoSuscripciones.changedSubscriptions and subscriptionsMap into the competitions and
 * selectedCompetitions lists, and clears both maps. dbHelper is opened at the start of the
 * background step and closed in onPostSyncSuscripciones, so the two must run as a pair.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.EquipoSuscripcion;
import com.fensaren.kirolbet.suscriptions.EventGroup;
import com.fensaren.kirolbet.suscriptions.FragmentListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionLoader;
import com.fensaren.kirolbet.suscriptions.SubscriptionStatus;
import com.fensaren.kirolbet.suscriptions.SuscripcionesAdapter;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Esta tarea se encarga de actualizar la lista de suscripciones.
 * Si hay cambios en competiciones o equipos, los envía con SubscriptionLoader
 */
public class SuscripcionesUpdateTask extends AsyncTask<URL, Long, Long> {
    Context context;
    private Database dbHelper;
    /**
     * Fetched on first use by updateCompeticionDetails and reused by followEquipos and
     * syncEquipos.
     */
    public SuscripcionesDb suscripcionesDb = null;
    /**
     * Set only when there are changes to send and no connected network; read in
     * onPostSyncSuscripciones.
     */
    private boolean error = false;

    public SuscripcionesUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected Long doInBackground(URL... params) {
        syncSuscripciones();
        return null;
    }

    @Override
    protected void onPostExecute(Long length) {
        onPostSyncSuscripciones(length);
    }

    /**
     * Runs in the background and reads and clears static lists that the subscription screen also
     * uses. The steps are: write and reload every loaded competition, collect the changes, clear
     * the maps, then send the changes if there are any and a network is connected.
     */
    protected Long syncSuscripciones(){
        if (dbHelper == null)
            dbHelper = new Database(context);
        dbHelper.open();

        // This is a reference to the adapter's static list, so the loops see the same objects the
        // screen shows.
        ArrayList<EventGroup> list = SuscripcionesAdapter.competiciones;

        for(int i = 0 ; i < list.size() ; i++) {
            EventGroup competicion = list.get(i);

            if (competicion.getItems() != null) {
                // Every competition whose items are loaded is written first, so its team states
                // are in the database before its teams are reloaded with their list index.
                updateCompeticion(competicion);
                FragmentListadoSuscripciones.loadTeams(competicion, i);

                //Comprobamos si estan todas marcadas
                SuscripcionesAdapter.comprobarSiEstanTodosMarcados(competicion);
            }
        }

        //Recorremos la lista de cambios para añadirlos a las listas correspondientes de cambios
        for(int i = 0; i < list.size() ; i++) {
            EventGroup competicion = list.get(i);
            //Si el "changedSubscriptions" tiene un item con el mismo ID que competicion...
            String idCompeticion = String.valueOf(competicion.getId());

            if(ListadoSuscripciones.changedSubscriptions.get(idCompeticion) != null) {
                // Only a competition whose change has state 1 is added here as a whole. Its teams
                // are taken out of subscriptionsMap so they are not sent one by one as well. For
                // example, competition 7 with teams 11 and 12 removes keys 11 and 12 and adds
                // Competition 7, true.
                if (ListadoSuscripciones.changedSubscriptions.get(idCompeticion).getState() == 1) {
                    ArrayList<EquipoSuscripcion> equipos = competicion.getItems();
                    // A competition whose teams are not loaded is not added, even if marked.
                    if(equipos != null) {
                        for (int j = 0; j < equipos.size(); j++) {
                            ListadoSuscripciones.subscriptionsMap.remove(String.valueOf(equipos.get(j).getValue()));
                        }

                        ListadoSuscripciones.competitions.add(new Competition(String.valueOf(competicion.getId()), true));
                    }
                }
            }
        }
        // Entries with any other state are dropped here without being sent.
        ListadoSuscripciones.changedSubscriptions.clear();

        //Comprobamos si hubo algun cambio
        for (Map.Entry<String, SubscriptionStatus> entry : ListadoSuscripciones.subscriptionsMap.entrySet()) {
            String idEquipo = entry.getKey();
            SubscriptionStatus status = entry.getValue();
            int finalState = status.getState();
            int previousState = status.getPreviousState();

            //Si hubo cambios con respecto a la lista original
            if(previousState != finalState) {
                ListadoSuscripciones.selectedCompetitions.add(new Competition(idEquipo, finalState == 1));
            }
        }
        ListadoSuscripciones.subscriptionsMap.clear();

        AppLog.log("dev", "Competiciones => " + ListadoSuscripciones.competitions.size() + "  Equipos => " + ListadoSuscripciones.selectedCompetitions.size());
        // With nothing changed, no network check happens and error stays false.
        if(ListadoSuscripciones.competitions.size() > 0 || ListadoSuscripciones.selectedCompetitions.size() > 0){
            // Only the active network is checked; a connected but unavailable network counts as no
            // network.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if(activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()){
                SubscriptionLoader tarea = new SubscriptionLoader(context, false, false, false);
                AppLog.log("cambios", "Competi=> " + ListadoSuscripciones.competitions);
                AppLog.log("cambios", "Equipos=> " + ListadoSuscripciones.selectedCompetitions);
                SubscriptionLoader.listCleared = false;
                tarea.execute(ListadoSuscripciones.competitions, ListadoSuscripciones.selectedCompetitions);
            }else{
                // The collected lists are neither sent nor cleared here when there is no
                // connection.
                error = true;
            }
        }

        return null;
    }

    protected void onPostSyncSuscripciones(Long length){
        AppLog.log("toast", "suscripciones actu => onPostExecute ");
        if(error){
            Toast.makeText(context, context.getString(R.string.suscripciones_error), Toast.LENGTH_LONG).show();
            // Besides the toast, the failure is kept in preferences, so it outlives this task.
            PrefsHelper.saveString("errorSuscParse", "true", context);
        }else{
            AppLog.log("toast", "suscripciones actu => " + ListadoSuscripciones.active);
            // Without an error, the success toast appears only while the screen is active.
            if(ListadoSuscripciones.active)
                Toast.makeText(context, context.getString(R.string.suscripciones_guardadas_correctamente), Toast.LENGTH_LONG).show();
        }

        // Closes the Database opened at the start of syncSuscripciones.
        dbHelper.close();
        super.onPostExecute(length);
    }

    /**
     * Calcula si se siguen todos los equipos de la competición y actualiza sus equipos
     * @param competicion Competicion a actualizar
     */
    public void updateCompeticion(EventGroup competicion){
        int idCompeticion = competicion.getId();
        ArrayList<EquipoSuscripcion> bundles = new ArrayList<>();

        ArrayList<EquipoSuscripcion> items = competicion.getItems();

        // A competition counts as followed (1) only when every team has following 1: 3 of 3 gives
        // 1, 2 of 3 gives 0, and an empty team list gives 1 because 0 equals 0.
        if(items != null){
            int numEquipos = items.size();
            int siguiendoCompeticion = 0, siguiendoEquipo = 0;

            for(int i = 0; i < numEquipos; i++) {
                EquipoSuscripcion equipoSuscripcion = items.get(i);
                if(equipoSuscripcion.getFollowing() == 1)
                    siguiendoEquipo++;
            }

            if(competicion.getItems() != null)
                siguiendoCompeticion = siguiendoEquipo == competicion.getItems().size() ? 1 : 0;

            updateCompeticionDetails(competicion, siguiendoCompeticion, idCompeticion, items);
        }
    }

    /**
     * Actualiza los equipos de la competicion
     */
    public void updateCompeticionDetails(EventGroup competicion, int nuevoEstadoCompeticion, int idCompeticion, ArrayList<EquipoSuscripcion> equipos ){
        // The instance is fetched on first use and kept in the public field for later calls.
        if(suscripcionesDb == null)
            suscripcionesDb = SuscripcionesDb.getInstance(context);

        // Nothing is written if the competition has no stored row.
        Cursor cursorCompeticion = suscripcionesDb.obtenerCompeticion(idCompeticion, context);
        int index = cursorCompeticion.getColumnIndex("siguiendoCompeticion");

        while (cursorCompeticion.moveToNext()) {
            int estadoCompeticion = cursorCompeticion.getInt(index);

            // Only a change from stored 0 to a fully followed competition takes the follow-only
            // path; every other case syncs each team in both directions.
            if(nuevoEstadoCompeticion == 1 && estadoCompeticion == 0) {
                followEquipos(equipos);
            }
            else {
                syncEquipos(equipos);
            }
        }
        cursorCompeticion.close();
    }

    private void followEquipos(ArrayList<EquipoSuscripcion> equipos){
        for(int i = 0; i < equipos.size(); i++) {
            EquipoSuscripcion equipo = equipos.get(i);
            int nuevoEstadoEquipo = equipo.getFollowing();

            // Only changes from 0 to 1 are written here; a team now set to 0 keeps its stored
            // state.
            Cursor cursorEquipo = suscripcionesDb.obtenerEquipo(equipo.getValue(), equipo.getCodigo());
            int idxEquipoFav = cursorEquipo.getColumnIndex("siguiendo");

            while (cursorEquipo.moveToNext()) {
                int estadoEquipo = cursorEquipo.getInt(idxEquipoFav);
                if(nuevoEstadoEquipo == 1 && estadoEquipo == 0) {
                    SuscripcionesDb.actualizarEquipo(equipo.getValue(), equipo.getName(), nuevoEstadoEquipo, context);
                }
            }
            cursorEquipo.close();
        }
    }

    /**
     * Cambia el estado del equipo en la base de datos (desuscibirse o suscribirse)
     */
    private void syncEquipos(ArrayList<EquipoSuscripcion> equipos){
        for(int i = 0; i < equipos.size(); i++) {
            EquipoSuscripcion equipo = equipos.get(i);
            int nuevoEstadoEquipo = equipo.getFollowing();

            Cursor cursorEquipo = suscripcionesDb.obtenerEquipo(equipo.getValue(), equipo.getCodigo());
            int idxEquipoFav = cursorEquipo.getColumnIndex("siguiendo");

            while (cursorEquipo.moveToNext()) {
                int estadoEquipo = cursorEquipo.getInt(idxEquipoFav);

                // Any flip between 0 and 1 is written; for example, stored 1 and new 0 sets the
                // team to 0. Other state values and unchanged teams are left as they are.
                if((nuevoEstadoEquipo == 0 && estadoEquipo == 1) || (nuevoEstadoEquipo == 1 && estadoEquipo == 0)) {
                    SuscripcionesDb.actualizarEquipo(equipo.getValue(), equipo.getName(), nuevoEstadoEquipo, context);

                }
            }
            cursorEquipo.close();
        }
    }
}
