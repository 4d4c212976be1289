/*
 * Wraps the Database helper for the competitions and suscripcionesEquipo tables. Queries return
 * cursors the caller must close, while writes go through ContentValues updates or a
 * caller-compiled SQLiteStatement bound by bindEquipo or bindCompeticion. The helper and the
 * instance are static, so abrirBaseDatos or crearSentencia must run before any method that reads
 * dbHelper. crearSentencia and the transaction methods let a caller run several guardar calls with
 * one compiled statement inside one transaction.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.main.AppLog;

import java.util.ArrayList;

public class SuscripcionesDb {

    private static Database dbHelper;
    private static SuscripcionesDb instance;

    /**
     * Creates the single instance on the first call and returns it afterwards.
     */
    public static SuscripcionesDb getInstance(Object... objects) {

        if (instance == null) {
            instance = new SuscripcionesDb();
        }
        return instance;
    }


    /**
     * The helper is built only once, with the first context passed in, but the database is opened
     * on every call.
     */
    public static void abrirBaseDatos(Context c) {
        if (dbHelper == null) {
            dbHelper = new Database(c);
        }
        AppLog.debug("establecer", "Helper=>" + dbHelper);
        Database.open();
    }

    //Metodo comun para cerrar la BD generico
    public static void cerrarBaseDatos(Context c) {
        Database.close();
    }

    /**
     * Every stored team of competition comp whose value is missing from the downloaded list has
     * its row deleted for that competition only, e.g. stored 1, 2 and 3 with 1 and 3 downloaded
     * deletes team 2.
     */
    public static void borrarEquiposNoSuscritos(ArrayList<EquipoSuscripcion> equiposDescargados, Context c, int comp) {
        AppLog.debug("borradoEquipos", "compararConLoQueHayEnDB");
        Cursor answer = dbHelper.queryRows(Database.teamColumns, "competicionEquipo='" + comp + "'", null, null, null, null, "suscripcionesEquipo");
        int team = answer.getColumnIndex("valueEquipo");
        while (answer.moveToNext()) {
            boolean esta = false;
            for (int i = 0; i < equiposDescargados.size(); i++) {
                if (equiposDescargados.get(i).getValue() == answer.getInt(team)) {
                    AppLog.debug("borradoEquipos", "ESTA=> " + equiposDescargados.get(i).getName());
                    esta = true;
                }
            }
            if (!esta) {
                // Team and competition are bound as the two parameters of the DELETE.
                SQLiteStatement borrado = dbHelper.compileStatement("DELETE FROM suscripcionesEquipo WHERE valueEquipo=? AND competicionEquipo=?");
                borrado.bindAllArgsAsStrings(new String[] { answer.getString(team), String.valueOf(comp) });
                borrado.executeUpdateDelete();
                borrado.close();
                AppLog.debug("borradoEquipos", "NO ESTA=> " + answer.getString(team));
            }
        }
        answer.close();
    }

    public Cursor obtenerCompeticiones() {
        Cursor c = dbHelper.query("valueCompeticion", "competiciones", Database.competitionColumns);

        return c;
    }

    public Cursor obtenerEquiposSiguiendo(String compe) {
        // Only rows whose siguiendo is 1 are returned.
        Cursor c = dbHelper.queryRows(Database.teamColumns, "competicionEquipo='" + compe + "' AND siguiendo='1'", null, null, null, null, "suscripcionesEquipo");
        return c;
    }

    public static Cursor obtenerEquiposCompeticion(String compe) {
        // Returns every team row of the competition, whether followed or not.
        Cursor c = dbHelper.queryRows(Database.teamColumns, "competicionEquipo=" + compe, null, null, null, null, "suscripcionesEquipo");
        return c;
    }



    //equipos en DB

    public static int guardarEquipoSiNoExiste(int equipo, String nombre, int comp, int siguiendo, Context c, SQLiteStatement insert, int index) {
        // Inserts the team for comp only if it is new or is stored only under other competitions.
        // A brand-new team is inserted with follow 0, while a team stored elsewhere inherits the
        // follow flag of the first such row. If the team already exists for comp, nothing is
        // inserted. Returns the inherited flag, or 0 otherwise.
        int follow = 0;
        Cursor answer = dbHelper.queryRows(Database.teamSubscriptionColumns, "valueEquipo='" + equipo + "'", null, null, null, null, "suscripcionesEquipo");
        if (answer.getCount() >= 1) {
            Cursor equiposFutbol = dbHelper.queryRows(Database.teamSubscriptionColumns, "valueEquipo='" + equipo + "'" + "AND " + "competicionEquipo='" + comp + "'", null, null, null, null, "suscripcionesEquipo");
            if (equiposFutbol.getCount() == 0) {
                boolean justOne = false;
                // justOne stops the scan after the first row from a different competition.
                while (answer.moveToNext() && !justOne) {
                    int followIndex = answer.getColumnIndex("siguiendo");
                    if (comp != answer.getInt(answer.getColumnIndex("competicionEquipo"))) {
                        follow = answer.getInt(followIndex);
                        bindEquipo(insert, equipo, nombre, comp, follow);
                        justOne = true;
                    }
                }
            }
            equiposFutbol.close();
        } else {
            bindEquipo(insert, equipo, nombre, comp, follow);
        }
        answer.close();
        return follow;
    }

    private static void bindEquipo(SQLiteStatement insert, int equipo, String nombre, int comp,
                                   int siguiendo) {
        // Clearing first ensures no value carries over from the previous row; parameters bind as
        // team, name, competition, follow.
        insert.clearBindings();
        insert.bindLong(1, equipo);
        insert.bindString(2, nombre);
        insert.bindLong(3, comp);
        insert.bindLong(4, siguiendo);
        insert.execute();
    }

    private static void bindCompeticion(SQLiteStatement insert, int competicion, String nombre,
                                                 int siguiendo, String descargada) {
        // The order differs from bindEquipo: descargada binds third and siguiendo fourth, so the
        // compiled SQL must list its columns that way.
        insert.clearBindings();
        insert.bindLong(1, competicion);
        insert.bindString(2, nombre);
        insert.bindString(3, descargada);
        insert.bindLong(4, siguiendo);
        insert.execute();
    }

    /**
     * Opens and closes the database around a single update keyed by valueCompeticion.
     */
    public static void guardarCompeticion(int competicion, String nombre, int siguiendo, Context c) {
        abrirBaseDatos(c);
        ContentValues cv = new ContentValues();
        cv.put("valueCompeticion", competicion);
        cv.put("nombreCompeticion", nombre);
        cv.put("siguiendoCompeticion", siguiendo);
        dbHelper.update("valueCompeticion", Integer.toString(competicion), cv, "competiciones");
        cerrarBaseDatos(c);
    }

    /**
     * Sets the name and follow flag on every competition row the team has, with each update keyed
     * by team and competition.
     */
    public static void actualizarEquipo(int equipo, String nombre, int siguiendo, Context c) {
        abrirBaseDatos(c);
        AppLog.debug("equiposActualizarEnDB", "actu equipo" + nombre);
        Cursor answer = dbHelper.queryRows(Database.teamSubscriptionColumns, "valueEquipo='" + equipo + "'", null, null, null, null, "suscripcionesEquipo");
        int compIndex = answer.getColumnIndex("competicionEquipo");
        while (answer.moveToNext()) {
            int comp = answer.getInt(compIndex);
            ContentValues cv = new ContentValues();
            cv.put("valueEquipo", equipo);
            cv.put("nombreEquipo", nombre);
            cv.put("competicionEquipo", comp);
            cv.put("siguiendo", siguiendo);
            dbHelper.updateByKeys("valueEquipo", "competicionEquipo", equipo, comp, cv, "suscripcionesEquipo");
        }
        answer.close();
        cerrarBaseDatos(c);
    }

    /**
     * Stores the competition as followed only if it has at least one team and all are followed,
     * e.g. 8 of 8 stores 1, 7 of 8 stores 0, and 0 teams stores 0. dbHelper must already exist
     * before this is called.
     */
    public static void seguirCompeticion(int comp, String compName, Context c) {
        AppLog.debug("equiposCompeticion", "" + compName);
        Cursor equiposFutbolTotal = dbHelper.queryRows(Database.teamSubscriptionColumns, "competicionEquipo='" + comp + "'", null, null, null, null, "suscripcionesEquipo");
        AppLog.debug("equiposTotal", "" + equiposFutbolTotal.getCount());

        Cursor equiposFutbolSeleccionados = dbHelper.queryRows(Database.teamSubscriptionColumns, "competicionEquipo='" + comp + "' AND siguiendo = 1 ", null, null, null, null, "suscripcionesEquipo");
        AppLog.debug("equiposTotalSiguiendo", "" + equiposFutbolSeleccionados.getCount());

        if (equiposFutbolTotal.getCount() == equiposFutbolSeleccionados.getCount() && equiposFutbolTotal.getCount() > 0) {
            guardarCompeticion(comp, compName, 1, c);
            AppLog.debug("equiposSeguir", "siguiendo: " + compName);
        } else {
            guardarCompeticion(comp, compName, 0, c);
            AppLog.debug("equiposSeguir", "dejando de seguir: " + compName);
        }
        equiposFutbolTotal.close();
        equiposFutbolSeleccionados.close();
    }

    /**
     * Any existing row is deleted before the insert, so both branches insert exactly one row
     * through the shared statement.
     */
    public static void guardarCompeticionDetalle(int competicion, String nombre, String descargada, int siguiendo, Context c, SQLiteStatement insert) {
        Cursor answer = dbHelper.queryRows(Database.competitionColumns, "valueCompeticion='" + competicion + "'", null, null, null, null, "competiciones");
        if (answer.getCount() >= 1) {
            // elimino y vuelvo a insertar
            dbHelper.delete("valueCompeticion", Integer.toString(competicion), "competiciones");
            bindCompeticion(insert, competicion, nombre, siguiendo, descargada);
        } else {
            bindCompeticion(insert, competicion, nombre, siguiendo, descargada);
        }
        answer.close();
    }

    /**
     * Dropping before recreating discards every stored competition and its follow flag.
     */
    public static void crearTablaCompeticiones(Context c) {
        abrirBaseDatos(c);
        dbHelper.dropTable("competiciones");
        //creo tabla competiciones
        dbHelper.execute("CREATE TABLE IF NOT EXISTS competiciones ("
                + "valueCompeticion INTEGER , " +
                "nombreCompeticion TEXT, " +
                "estadisticasCompeticion TEXT, " +
                "siguiendoCompeticion INTEGER" +
                ");");

        cerrarBaseDatos(c);
    }

    /**
     * Check if the competition is already saved in the Database.
     *
     * @param id: the local competitions' id
     * @return a Cursor instance with the information about the competitions.
     */
    public Cursor obtenerCompeticion(int id, Context c) {
        abrirBaseDatos(c);
        Cursor answer = dbHelper.queryRows(Database.competitionColumns, "valueCompeticion='" + id + "'", null, null, null, null, "competiciones");
        cerrarBaseDatos(c);
        return answer;
    }

    /**
     * Check if the team is already saved in the Database.
     *
     * @param id     the local team id
     * @param compId the local competition id
     * @return a Cursor instance with the information about the teams.
     */
    public Cursor obtenerEquipo(int id, int compId) {
        Cursor answer = dbHelper.queryRows(Database.teamSubscriptionColumns, "valueEquipo='" + id + "' AND " +
                "competicionEquipo=" + "'" + compId + "'", null, null, null, null, "suscripcionesEquipo");
        return answer;
    }

    /**
     * Marks the current transaction as successful
     */
    public void marcarTransaccionCorrecta() {
        dbHelper.setTransactionSuccessful();
    }

    /**
     * Ends the current transaction
     */
    public void terminarTransaccion() {
        dbHelper.endTransaction();
    }

    /**
     * Create a SQLiteStatement based on the SQL query passed.
     *
     * @param sql: the SQL query
     * @return the SQLiteStatement already compiled.
     */
    public SQLiteStatement crearSentencia(String sql, Context c) {
        // Each call replaces the shared static helper with a new one for this context and opens
        // the database before compiling.
        this.dbHelper = new Database(c);
        Database.open();
        SQLiteStatement insert = dbHelper.compileStatement(sql);
        return insert;
    }

    /**
     * Begins a transaction
     */
    public void iniciarTransaccion() {
        dbHelper.beginTransaction();
    }

}
