/*
 * Applies a server array of betslip updates to the local ticket table, then syncs notification
 * channels. Each array element is checked against BetslipLimits with the mode chosen by the
 * caller. Its state, payout situation and line states are then written through GestorDeBoletos.
 * onPostExecute hands the channel lists that GestorDeBoletos keeps statically to
 * SubscriptionManager.syncChannels.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.betslips.InfoPayout;
import com.fensaren.kirolbet.database.TicketTable;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoletosUpdateTask extends AsyncTask<URL, Long,Long> {
    /**
     * Static, so all instances share the context of the most recently built task.
     */
    private static Context context;

    private JSONArray json;
    private boolean primeraComprobacion;
    /**
     * The mode handed to BetslipLimits.checkLimits: 1 inserts, 2 replaces.
     */
    private int limitMode;

    public BoletosUpdateTask(Context context, JSONArray json, boolean primeraComprobacion, int limitMode) {
        this.context = context;
        this.json = json;
        this.primeraComprobacion = primeraComprobacion;
        this.limitMode = limitMode;
    }

    @Override
    protected Long doInBackground(URL... params) {
        actualizarEstadoBoleto(json);
        return null;
    }

    @Override
    protected void onPostExecute(Long length) {
        refreshChannels(length);
    }

    private void actualizarEstadoBoleto(JSONArray respuestaJSON){
        try {
            // One TicketTable serves every element. A JSONException stops the loop, leaving
            // earlier elements updated and later ones untouched.
            TicketTable dbHelper = new TicketTable();
            for (int i = 0; i < respuestaJSON.length(); i++) {
                JSONObject object = respuestaJSON.getJSONObject(i);
                InfoPayout.comprobarSiTieneInfoPayoutYRellenar(respuestaJSON);
                BetslipLimits.checkLimits(object, true, context, limitMode);
                GestorDeBoletos.actualizarEstadoYSitCobroBoleto(context, dbHelper, object, primeraComprobacion);
                GestorDeBoletos.actualizarEstadoLineasBoleto(context, dbHelper, object);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    protected void refreshChannels(Long result){
        SubscriptionManager manager = new SubscriptionManager(context);

        // Both lists must be non-null, otherwise no sync happens.
        if(GestorDeBoletos.listaCanalesAnadir != null && GestorDeBoletos.listaCanalesEliminar != null) {
            manager.syncChannels(GestorDeBoletos.listaCanalesAnadir, GestorDeBoletos.listaCanalesEliminar, false, false);
        }
    }
}
