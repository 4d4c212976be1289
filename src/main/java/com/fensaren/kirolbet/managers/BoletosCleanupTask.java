/*
 * Deletes stored betslips whose retention period has run out, then asks for a fresh query of the
 * ones left. The background step reads every stored betslip and picks a time limit by its state
 * and payout situation. It does not delete anything there: it only collects the ids of expired
 * betslips into idsBoletos and sets concatenar. onPostExecute then deletes all collected ids in a
 * single call and passes the remaining ids to BetslipQuery.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.betslips.BoletoDB;
import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.main.AppLog;

import java.net.URL;
import java.util.ArrayList;

public class BoletosCleanupTask extends AsyncTask<URL, Long,Long> {
    private Context context;

    /**
     * concatenar turns true on the first expired betslip; while it is false, onPostClearCaducados
     * makes no delete call.
     */
    private boolean concatenar = false, eliminar;

    private ArrayList<String> idsBoletos = new ArrayList<>();

    public BoletosCleanupTask(Context context, boolean eliminar){
        this.context = context;
        this.eliminar = eliminar;
    }

    @Override
    protected Long doInBackground(URL... params) {
        clearCaducados();
        return null;
    }

    @Override
    protected void onPostExecute(Long length) {
        onPostClearCaducados(length);
    }

    protected Long clearCaducados() {

        AppLog.log("boletos","LimpiezaBKG");
        ArrayList<BoletoDB> boletoDBList = GestorDeBoletos.obtenerTodosLosBoletosDB(context);
        for(BoletoDB boletoDB : boletoDBList) {
            // States 1, 3 and 5 use the paid or prized durations, and states 2 and 4 use the
            // not-prized duration; a betslip in any other state is kept whatever its date.
            switch (boletoDB.getEstado()){
                case 1:
                case 3:
                case 5: {
                    removeIfExpired(boletoDB);
                    break;
                }
                case 2:
                case 4: {
                    removeIfUnclaimedExpired(boletoDB);
                    break;
                }
            }
        }
        return null;
    }

    protected void onPostClearCaducados(Long result) {
        if (concatenar) {
            // Ids arrive already wrapped in single quotes, so ids a and b become the text 'a',
            // 'b'.
            String variasRefs = TextUtils.join(", ", idsBoletos);
            GestorDeBoletos.eliminarBoletosDB(context, variasRefs, false);
        }

        // Ids de los boletos que quedan en la base de datos
        ArrayList<BoletoDB> boletoDBList = GestorDeBoletos.obtenerTodosLosBoletosDB(context);
        ArrayList<String> codigosBoleto = new ArrayList<>();

        for (BoletoDB boletoDB : boletoDBList) {
            codigosBoleto.add(boletoDB.getId());
        }

        // An empty database sends no query.
        if (codigosBoleto.size() > 0) {
            new BetslipQuery(context, codigosBoleto, false, false);
        }
    }

    private void removeIfExpired(BoletoDB b) {
        long fechaCaducidad = b.getFechaCaducidad();

        // A betslip with sitCobro 1 is kept for the paid duration past its expiry date, and any
        // other for the prized duration. For example, expiry 1000, duration 500 and now 1600 give
        // 1500 < 1600, so it is removed. Each duration string must hold a plain integer or
        // parseLong throws.
        if (b.getSitCobro() == 1 && Long.parseLong(context.getString(R.string.kp_duracion_cobrado_milliseconds)) + fechaCaducidad < System.currentTimeMillis()) {
            removeExpired(b.getId());
        } else if (b.getSitCobro() != 1 && fechaCaducidad + Long.parseLong(context.getString(R.string.kp_duracion_premiado_milliseconds)) < System.currentTimeMillis()) {
            removeExpired(b.getId());
        }
    }

    private void removeIfUnclaimedExpired(BoletoDB b) {
        long fechaCaducidad = b.getFechaCaducidad();

        if (fechaCaducidad + Long.parseLong(context.getString(R.string.kp_duracion_no_premiado_milliseconds)) < System.currentTimeMillis())
            removeExpired(b.getId());
    }

    private void removeExpired(String id){
        concatenar = true;
        idsBoletos.add("'" + id + "'");
    }
}
