/*
 * Stores the football events of a betslip response as subscriptions, then saves or updates the
 * betslip itself. The background step walks datos.lineas and keeps only lines whose codCat equals
 * categoriaFutbol. It saves them through SubscriptionManager between
 * SubscriptionTable.openDatabase and closeDatabase. onPostExecute, on the UI thread, checks
 * whether the betslip id is already stored: a new one goes to BetslipLimits.checkLimits with
 * insertMode, and a stored one gets checkLimits with updateMode plus state and line updates.
 * GestorDeBoletos.obtenerBoletosModeloKirolPocket runs last.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.database.TicketTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.suscriptions.CompeticionInfo;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoletosSaveTask extends AsyncTask<URL, Long,Long> {
    /**
     * Static, so every instance uses the context passed to the most recently built task.
     */
    private static Context context;

    private JSONObject json;
    private boolean primeraComprobacion;

    private SubscriptionTable dbHelper;
    private int categoriaFutbol = 40;

    private int insertMode = 1;
    private int updateMode = 2;

    public BoletosSaveTask(Context context, JSONObject json, Boolean primeraComprobacion) {
        this.context = context;
        this.json = json;
        this.primeraComprobacion = primeraComprobacion;
    }

    @Override
    protected Long doInBackground(URL... params) {
        insertarEventos(this.json);
        return null;
    }

    @Override
    protected void onPostExecute(Long length) {
        onPostInsertar(length);
    }

    private void insertarEventos(JSONObject json){
        try{
            AppLog.log("BoletosSaver","" + json);
            // A missing datos, lineas or line key throws JSONException and ends the parse before
            // guardarEventos runs, so none of the events is saved.
            JSONObject datosJSON = json.getJSONObject("datos");
            JSONArray eventosJSON = datosJSON.getJSONArray("lineas");

            int length = eventosJSON.length();
            ArrayList<CompeticionInfo> eventos = new ArrayList<>();

            for(int i = 0 ; i < length ; i++){
                JSONObject evento = eventosJSON.getJSONObject(i);
                int codCat = evento.getInt("codCat");
                if(codCat == categoriaFutbol){
                    String codEve = evento.getString("codEve");
                    String descEve = evento.getString("descEve");
                    Long inicioEvento = parseDate(evento.getString("inicioEvento"));
                    String codSubCat = evento.getString("codSubCat");
                    int state = 1;
                    eventos.add(new CompeticionInfo(codEve,descEve,inicioEvento,codSubCat, state));
                }
            }
            // Nothing is opened or saved when no line is football.
            if(eventos.size() > 0) {
                guardarEventos(eventos);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void guardarEventos(ArrayList<CompeticionInfo> eventos){
        if(dbHelper == null)
            dbHelper = SubscriptionTable.getInstance(new Object[] { context });
        SubscriptionTable.openDatabase();
        final SubscriptionManager manager = new SubscriptionManager(context);
        manager.saveAllSubscriptions(eventos, true);
        SubscriptionTable.closeDatabase();
    }

    private void guardarBoletoEnBD(JSONObject respuestaJSON, Boolean primeraComprobacion){

        try {
            // Any exception, including one raised while saving, is only logged, so
            // obtenerBoletosModeloKirolPocket still runs afterwards.
            if(GestorDeBoletos.comprobarSiExisteBoleto(context, respuestaJSON.getString("id"))){
                AppLog.log("insertBoletos", "el boleto ya existe, vamos a actualizarlo");
                insertBoletos(respuestaJSON, true, primeraComprobacion);
            }else{
                AppLog.log("insertBoletos", "el boleto no existe, vamos a insertarlo");
                BetslipLimits.checkLimits(respuestaJSON, false, context,  insertMode);
            }
        }catch (Exception e){
            AppLog.log("guardarBoletoEnBD", "exception => " + e);
            e.printStackTrace();
        }
    }

    private void insertBoletos(JSONObject json, boolean isUpdate, boolean primeraComprobacion){
        TicketTable dbHelper = new TicketTable();
        // isUpdate is true on this path, and the limits are applied before the state and line
        // updates.
        BetslipLimits.checkLimits(json, isUpdate, context,  updateMode);
        GestorDeBoletos.actualizarEstadoYSitCobroBoleto(context, dbHelper, json, primeraComprobacion);
        GestorDeBoletos.actualizarEstadoLineasBoleto(context, dbHelper, json);
    }

    protected void onPostInsertar(Long result){
        guardarBoletoEnBD(json, primeraComprobacion);
        GestorDeBoletos.obtenerBoletosModeloKirolPocket(context);
    }

    private Long parseDate(String fecha){
        Long fechaMillis = 0L;

        if(!fecha.equals("")) {
            // The first pass drops a plus sign and its digits, and the second drops any other
            // non-digit. For example, /Date(1500000000000+0200)/ becomes 1500000000000. An empty
            // string gives 0.
            String sinTrozoFinal = fecha.replaceAll("\\+[0-9]+", "");
            String soloNumeros = sinTrozoFinal.replaceAll("[^0-9]", "");
            fechaMillis = Long.valueOf(soloNumeros);
        }

        return fechaMillis;
    }
}
