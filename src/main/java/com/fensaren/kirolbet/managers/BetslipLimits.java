/*
 * Keeps the local ticket store within per-status count and age limits, and writes a scanned
 * ticket's JSON into the boletos and lineasBoleto tables. checkLimits is the only entry point. It
 * stores the context and mode in static fields that every helper reads, loads the stored tickets
 * that share the new ticket's estado and sitCob, and hands them to a handler chosen by estado. A
 * handler may evict one stored ticket when the list is exactly at its limit. In insert mode, for a
 * ticket not yet stored, it then inserts the new one. Won, collected and lost tickets are skipped
 * entirely once their closing date plus a configured duration lies in the past.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.betslips.ActionPayout;
import com.fensaren.kirolbet.betslips.BoletoDB;
import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.betslips.LineaBoletoDB;
import com.fensaren.kirolbet.database.TicketTable;
import com.fensaren.kirolbet.main.AppLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BetslipLimits {
    /**
     * Mode values compared against limitMode. Insert mode evicts at the limit and then inserts.
     * Replace mode only evicts, through removeOldestIfFull, and never inserts. With any other mode
     * value, every handler leaves the store untouched.
     */
    private static int insertMode = 1;
    private static int replaceMode = 2;
    /**
     * Static state written at the start of every checkLimits call and read by the private helpers
     * during that call. Because it is shared, the most recent caller's context and mode are the
     * ones in effect.
     */
    private static int limitMode;
    private static Context appContext;

    /**
     * mBet must hold a "datos" object with "estado" and "sitCob". If either key is missing, a
     * JSONException is printed and the call ends with nothing evicted or inserted. isDuplicate
     * tells whether the ticket is already stored, and mode is 1 for insert or 2 for replace.
     */
    public static void checkLimits(JSONObject mBet, boolean isDuplicate, Context context, int mode) {
        appContext = context;
        limitMode = mode;

        try {
            AppLog.log("limites", "Comprobar limites inicio");
            JSONObject mBetData = mBet.getJSONObject("datos");
            String status = mBetData.getString("estado");
            String collectStatus = mBetData.getString("sitCob");

            // estado stays a string for the store query. It is parsed here only to pick the
            // handler, so it must be numeric text.
            int statusCode = Integer.parseInt(status);
            ArrayList<BoletoDB> statusBetList = GestorDeBoletos.obtenerTodosLosBoletosDeUnEstadoDB(context, status, collectStatus);

            AppLog.log("insertBoletos", "el estado del boleto es => " + statusCode);
            // Codes 1, 3 and 5 go to the won/collected handler, 2 and 4 to the lost handler, and 0
            // to the pending handler. Any other code leaves the store untouched.
            switch (statusCode) {
                case 0:
                    treatPendingBeforeInsert(mBet, statusBetList, isDuplicate);
                    break;
                case 1:
                    treatPrizedBeforeInsert(mBet, statusBetList, isDuplicate);
                    break;
                case 2:
                    treatUnprizedBeforeInsert(mBet, statusBetList, isDuplicate);
                    break;
                case 3:
                    treatPrizedBeforeInsert(mBet, statusBetList, isDuplicate);
                    break;
                case 4:
                    treatUnprizedBeforeInsert(mBet, statusBetList, isDuplicate);
                    break;
                case 5:
                    treatPrizedBeforeInsert(mBet, statusBetList, isDuplicate);
                    break;
            }
            AppLog.log("limites", "tamaño array boletos estado =>" + statusBetList.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Evicts the last entry of the given list, so which ticket goes depends on the order in which
     * GestorDeBoletos returns the list. The list must not be empty, or get(size - 1) throws
     * IndexOutOfBoundsException. The id is wrapped in single quotes before it is handed over, and
     * the list passed in is not updated.
     */
    private static void deleteOldestBoleto(ArrayList<BoletoDB> collectedBetsList, boolean isDuplicate) {
        BoletoDB cobradoMasAntiguo;
        // Logs every id with its index, for tracing only.
        for (int i = 0; i < collectedBetsList.size(); i++) {
            AppLog.log("limpiezaBoletos", "i=> " + i + " BOLETO => " + collectedBetsList.get(i).getId());
        }
        cobradoMasAntiguo = collectedBetsList.get(collectedBetsList.size() - 1);

        AppLog.log("limpiezaBoletos", "Eliminar el boleto => " + cobradoMasAntiguo.getId());
        GestorDeBoletos.eliminarBoletosDB(appContext, "'" + cobradoMasAntiguo.getId() + "'", isDuplicate);
    }

    private static void treatPendingBeforeInsert(JSONObject mBet, ArrayList<BoletoDB> pendingBetsList, boolean isDuplicate) {
        AppLog.log("limpieza", "tratamientoPrevioInsercionBoletoPendiente boletos de ese tipo: " + pendingBetsList.size());

        AppLog.log("limpiezaBoletos", "tamaño array =>" + pendingBetsList.size());
        AppLog.log("limpiezaBoletos", "yaExisteElBoletoEnBD => " + isDuplicate);
        // The limit comes from a string resource, so it must hold a plain integer, or parseInt
        // throws NumberFormatException.
        int maxPendingBetsLimit = Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_pendientes));
        // The check is equality, not >=. One eviction per insert keeps the count at the limit, but
        // a count already above it is never trimmed. A duplicate is not inserted, so it evicts none.
        if (limitMode == insertMode && !isDuplicate && pendingBetsList.size() == maxPendingBetsLimit) {
            deleteOldestBoleto(pendingBetsList, true);
        }
        // In replace mode isDuplicate is not consulted; removeOldestIfFull decides by looking the
        // id up in the store itself.
        if (limitMode == replaceMode) {
            removeOldestIfFull(mBet, pendingBetsList, maxPendingBetsLimit);
        }
        AppLog.log("insertBoletos", "insertamos el nuevo");
        // The insert happens only after any eviction above. Example: with a limit of 10 and 10
        // stored, one is evicted leaving 9, and the insert brings the count back to 10.
        if (!isDuplicate && limitMode == insertMode) {
            AppLog.log("limpiezaBoletos", "Como no existe lo insertamos");
            insertBoleto(mBet);
        }
    }

    /**
     * Re-reads the stored bets for the same status and matches on the bet's "id". Replacing a bet
     * that is already stored does not grow the count, so only a new id triggers eviction at the
     * limit. Used for every status.
     */
    private static void removeOldestIfFull(JSONObject mBet, ArrayList<BoletoDB> betsList, int maxBetsLimit) {
        try {
            JSONObject mBetData = mBet.getJSONObject("datos");
            String newBetId = mBet.getString("id");

            ArrayList<BoletoDB> storedBets = GestorDeBoletos.obtenerTodosLosBoletosDeUnEstadoDB
                    (appContext, mBetData.getString("estado"), mBetData.getString("sitCob"));
            boolean hasSameBetFromBD = containsBoleto(storedBets, newBetId);

            // Example: with a limit of 20 and 20 stored tickets of this status, a new id evicts
            // one, while an id already among them evicts none.
            if (!hasSameBetFromBD && betsList.size() == maxBetsLimit) {
                deleteOldestBoleto(betsList, true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * sitCob 1 selects the collected duration and limit; any other value selects the won duration
     * and limit. All four resources must parse as numbers.
     */
    private static void treatPrizedBeforeInsert(JSONObject mBet, ArrayList<BoletoDB> collectedBetsList, boolean isDuplicate) {
        try {
            AppLog.log("limites", "tratamientoPrevioInsercionBoletoPremiado");
            JSONObject mBetData = mBet.getJSONObject("datos");
            int collectStatus = mBetData.getInt("sitCob"); // 1 cobrado

            if (collectStatus == 1) {
                treatCollectedOrNot(mBet, collectedBetsList, Long.parseLong(appContext.getString(R.string.kp_duracion_cobrado_milliseconds)), Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_cobrados)), isDuplicate);
            } else {
                treatCollectedOrNot(mBet, collectedBetsList, Long.parseLong(appContext.getString(R.string.kp_duracion_premiado_milliseconds)), Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_premiados)), isDuplicate);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as treatCollectedOrNot, written out inline with the lost-ticket duration and
     * limit.
     */
    private static void treatUnprizedBeforeInsert(JSONObject mBet, ArrayList<BoletoDB> unprizedBetsList, boolean isDuplicate) {
        try {
            AppLog.log("limites", "tratamientoPrevioInsercionBoletoNoPremiado");
            JSONObject mBetData = mBet.getJSONObject("datos");
            long unprizedBetClosingDateInMilliseconds = parseDateMillis(mBetData.getString("fechaCierre"));
            int maxUnprizedBetsLimit = Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_no_premiados));

            // The ticket is handled only while its closing date plus the configured duration is
            // not in the past; an older lost ticket is neither inserted nor causes an eviction. An
            // empty fechaCierre parses as 0, so the sum is just the duration.
            if (unprizedBetClosingDateInMilliseconds + Long.parseLong(appContext.getString(R.string.kp_duracion_no_premiado_milliseconds)) >= System.currentTimeMillis()) {
                if (limitMode == insertMode && !isDuplicate && unprizedBetsList.size() == maxUnprizedBetsLimit) {
                    deleteOldestBoleto(unprizedBetsList, true);
                }
                if (limitMode == replaceMode) {
                    removeOldestIfFull(mBet, unprizedBetsList, maxUnprizedBetsLimit);
                }
                AppLog.log("insertBoletos", "insertamos el nuevo");
                if (!isDuplicate && limitMode == insertMode) {
                    insertBoleto(mBet);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan by exact id match that stops at the first hit. An empty list gives false.
     */
    private static boolean containsBoleto(ArrayList<BoletoDB> storedBets, String newBetId) {
        boolean hasSameBetFromBD = false;
        for (BoletoDB b : storedBets) {
            if (b.getId().equals(newBetId)) {
                hasSameBetFromBD = true;
                break;
            }
        }
        return hasSameBetFromBD;
    }

    /**
     * milliseconds is the retention time added to fechaCierre to get the expiry. A JSONException
     * is swallowed without logging. The only JSON reads come before any store change, so the store
     * is left unchanged.
     */
    private static void treatCollectedOrNot(JSONObject mBet, ArrayList<BoletoDB> betsList, Long milliseconds, int maxBetsLimit, boolean isDuplicate) {
        try {
            AppLog.log("limites", "tratamientoCobradoNoCobrado");
            JSONObject mBetData = mBet.getJSONObject("datos");

            // Example: a fechaCierre parsing to 1000 with milliseconds 500 expires at 1500. At a
            // current time of 1600 the ticket is skipped, with no eviction and no insert.
            long betExpireDate = parseDateMillis(mBetData.getString("fechaCierre")) + milliseconds;
            if (betExpireDate >= System.currentTimeMillis()) {
                if (limitMode == insertMode && !isDuplicate && betsList.size() == maxBetsLimit) {
                    deleteOldestBoleto(betsList, true);
                }
                if (limitMode == replaceMode) {
                    removeOldestIfFull(mBet, betsList, maxBetsLimit);
                }
                if (!isDuplicate && limitMode == insertMode) {
                    insertBoleto(mBet);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Writes the ticket row and one row per line inside one transaction, so both tables commit
     * together. The 19 and 26 placeholders match the bind positions below, so a column change
     * needs the SQL, the bind method and the constructor call kept in step. The binders catch
     * their own JSON errors, so setTransactionSuccessful is still reached and whatever rows
     * executed before an error are committed.
     */
    private static void insertBoleto(JSONObject mBet) {
        TicketTable ticketTable = new TicketTable();
        SQLiteStatement stmt = ticketTable.compileStatement("INSERT INTO boletos VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", appContext);
        SQLiteStatement lineasBoletoStmt = ticketTable.compileStatement("INSERT INTO lineasBoleto VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", appContext);

        ticketTable.beginTransaction();
        bindBoletoFromJson(mBet, stmt);
        bindLineasFromJson(mBet, lineasBoletoStmt);
        ticketTable.setTransactionSuccessful();
        ticketTable.endTransaction();
    }

    /**
     * getString on "eliminado" and "CobroBoletoPermitido" accepts the booleans that
     * buildTicketJson stores, since org.json coerces them to text. Likewise, getInt on "estado"
     * accepts its numeric string.
     */
    private static void bindBoletoFromJson(JSONObject bet, SQLiteStatement stmt) {
        try {
            JSONObject data = bet.getJSONObject("datos");
            long closeDate = parseDateMillis(data.getString("fechaCierre"));
            long currentDate = System.currentTimeMillis();
            // Expiry is the later of the scan time and the closing date. Example: closing 5000
            // scanned at 7000 gives 7000, and scanned at 3000 gives 5000.
            long boletoCaducidad = currentDate > closeDate ? currentDate : closeDate;

            // The line count passed here is the length of the "lineas" array.
            BoletoDB boleto = new BoletoDB(data.getString("codBol"), bet.getString("id"), data.getDouble("cuota"), data.getString("eliminado"),
                    data.getInt("estado"), currentDate, parseDateMillis(data.getString("fecha")), closeDate, boletoCaducidad,
                    data.getInt("hora"), data.getDouble("importe"), data.getJSONArray("lineas").length(), data.getDouble("premio"),
                    data.getInt("sitCob"), data.getInt("tipoApuesta"), data.getInt("EstadoPayout"), data.getDouble("PremioPayout"),
                    data.getDouble("CuotaPayout"), bet.getString("CobroBoletoPermitido"));

            bindBoletoDB(stmt, boleto);

        } catch (JSONException e) {
            AppLog.log("obtenerInfoBoleto", e + "");
        }

    }

    /**
     * Each element of "lineas" becomes one lineasBoleto row keyed by the ticket's "id". A JSON
     * error on an element stops the loop, and the lines before it have already been executed.
     */
    private static void bindLineasFromJson(JSONObject boleto, SQLiteStatement lineasBoletoStmt) {
        try {
            JSONArray lineas = boleto.getJSONObject("datos").getJSONArray("lineas");

            int n = lineas.length();
            String id = boleto.getString("id");

            for (int i = 0; i < n; i++) {
                JSONObject lineaObject = lineas.getJSONObject(i);
                ActionPayout actionPayout;
                // isNull is true for a missing key as well as an explicit null. Both cases get a
                // default ActionPayout, whose getters feed columns 19 to 26.
                if (lineaObject.isNull("ActionPayout")) {
                    actionPayout = new ActionPayout();
                } else {
                    JSONObject actionPayoutJson = lineaObject.getJSONObject("ActionPayout");
                    actionPayout = new ActionPayout(actionPayoutJson.getBoolean("IsModLive"), actionPayoutJson.getBoolean("MayorQueAnterior"), actionPayoutJson.getInt("PayoutType"), actionPayoutJson.getDouble("PronostMasPtosPublicMayorCerrar"), actionPayoutJson.getDouble("PronostMasPtosPublicMenorCerrar"), actionPayoutJson.getDouble("PronostMenosPtosPublicMayorCerrar"), actionPayoutJson.getDouble("PronostMenosPtosPublicMenorCerrar"), actionPayoutJson.getInt("TopeLineas"));
                }

                // PayoutPosible and PayoutRealizado are read with getString, which turns the 0 or
                // boolean stored by buildTicketJson into text.
                LineaBoletoDB linea = new LineaBoletoDB(id, lineaObject.getString("resultado"), lineaObject.getInt("codEve"), lineaObject.getInt("codLinea"),
                        lineaObject.getInt("codMod"), lineaObject.getString("descMod"), lineaObject.getInt("codPro"), lineaObject.getInt("codCat"),
                        lineaObject.getDouble("cuota"), parseDateMillis(lineaObject.getString("inicioEvento")), lineaObject.getString("descEve"),
                        lineaObject.getString("descPro"), lineaObject.getInt("estadoLinea"), lineaObject.getString("tipoPro"), lineaObject.getString("PayoutPosible"),
                        lineaObject.getString("PayoutRealizado"), lineaObject.getDouble("CuotaPayout"), lineaObject.getInt("ModalidadRelacionadaPayout"),
                        actionPayout.isModLive(), actionPayout.getMayorQueAnterior(),
                        actionPayout.getPayoutType(), actionPayout.getPronostMasPtosPublicMayorCerrar(), actionPayout.getPronostMasPtosPublicMenorCerrar(),
                        actionPayout.getPronostMenosPtosPublicMayorCerrar(), actionPayout.getPronostMenosPtosPublicMenorCerrar(), actionPayout.getTopeLineas()
                );

                bindLineaBoletoDB(lineasBoletoStmt, linea);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions 1 to 19 follow the boletos column order. fechaCaducidad is bound last even though
     * it comes earlier in the BoletoDB constructor. clearBindings drops any value left from an
     * earlier use of the statement.
     */
    private static void bindBoletoDB(SQLiteStatement stmt, BoletoDB boleto) {
        stmt.clearBindings();
        stmt.bindString(1, boleto.getCodBoleto());
        stmt.bindString(2, boleto.getId());
        stmt.bindDouble(3, boleto.getCuota());
        stmt.bindString(4, boleto.getEliminado());
        stmt.bindDouble(5, boleto.getEstado());
        stmt.bindDouble(6, boleto.getFechaEscaneado());
        stmt.bindDouble(7, boleto.getFecha());
        stmt.bindDouble(8, boleto.getFechaCierre());
        stmt.bindDouble(9, boleto.getHora());
        stmt.bindDouble(10, boleto.getImporte());
        stmt.bindDouble(11, boleto.getNumLineas());
        stmt.bindDouble(12, boleto.getPremio());
        stmt.bindDouble(13, boleto.getSitCobro());
        stmt.bindDouble(14, boleto.getTipoApuesta());
        stmt.bindDouble(15, boleto.getEstadoPayout());
        stmt.bindDouble(16, boleto.getPremioPayout());
        stmt.bindDouble(17, boleto.getCuotaPayout());
        stmt.bindString(18, boleto.getCobroBoletoPermitido());
        stmt.bindDouble(19, boleto.getFechaCaducidad());
        stmt.execute();
    }

    private static void bindLineaBoletoDB(SQLiteStatement lineasBoletoStmt, LineaBoletoDB linea) {
        // The same statement is reused for every line of the ticket, so earlier bindings are
        // cleared before each row.
        lineasBoletoStmt.clearBindings();
        lineasBoletoStmt.bindString(1, linea.getCodBoletoLinea());
        lineasBoletoStmt.bindString(2, linea.getResultado());
        lineasBoletoStmt.bindDouble(3, linea.getCodEve());
        lineasBoletoStmt.bindDouble(4, linea.getCodNum());
        lineasBoletoStmt.bindDouble(5, linea.getCodMod());
        lineasBoletoStmt.bindString(6, linea.getDescMod());
        lineasBoletoStmt.bindDouble(7, linea.getCodPro());
        lineasBoletoStmt.bindDouble(8, linea.getCodCat());
        lineasBoletoStmt.bindDouble(9, linea.getCuota());
        lineasBoletoStmt.bindDouble(10, linea.getFechaEve());
        lineasBoletoStmt.bindString(11, linea.getDescEve());
        lineasBoletoStmt.bindString(12, linea.getDescPro());
        lineasBoletoStmt.bindDouble(13, linea.getEstadoLinea());
        lineasBoletoStmt.bindString(14, linea.getTipoPro());
        lineasBoletoStmt.bindString(15, linea.getPayoutPosible());
        lineasBoletoStmt.bindString(16, linea.getPayoutRealizado());
        lineasBoletoStmt.bindDouble(17, linea.getCuotaPayout());
        lineasBoletoStmt.bindDouble(18, linea.getModalidadRelacionadaPayout());

        // Booleans are stored as 1 or 0.
        lineasBoletoStmt.bindLong(19, linea.isModLiveActionPayout() ? 1l : 0l);
        lineasBoletoStmt.bindLong(20, linea.getMayorQueAnteriorActionPayout() ? 1l : 0l);
        lineasBoletoStmt.bindLong(21, linea.getPayoutTypeActionPayout());
        lineasBoletoStmt.bindDouble(22, linea.getPronostMasPtosPublicMayorCerrarActionPayout());
        lineasBoletoStmt.bindDouble(23, linea.getPronostMasPtosPublicMenorCerrarActionPayout());
        lineasBoletoStmt.bindDouble(24, linea.getPronostMenosPtosPublicMayorCerrarActionPayout());
        lineasBoletoStmt.bindDouble(25, linea.getPronostMenosPtosPublicMenorCerrarActionPayout());
        lineasBoletoStmt.bindLong(26, linea.getTopeLineasActionPayout());
        lineasBoletoStmt.execute();
    }

    // Drops any "+digits" offset and keeps only the digits of the date
    private static Long parseDateMillis(String date) {
        // Example: "/Date(1500+0200)/" loses "+0200", then its non-digits, giving 1500. An empty
        // string gives 0.
        if (!date.equals("")) {
            String withoutOffset = date.replaceAll("\\+[0-9]+", "");
            String digits = withoutOffset.replaceAll("[^0-9]", "");
            return Long.parseLong(digits);
        } else {
            return 0L;
        }
    }
}
