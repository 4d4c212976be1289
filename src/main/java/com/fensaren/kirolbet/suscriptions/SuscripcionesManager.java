/*
 * Builds two lists from the database and passes them to a SubscriptionLoader: competitions
 * followed as a whole, and the teams of competitions that are not. iniciar gathers only followed
 * teams and sets ServicioSuscripciones.running before sending. cargarSuscripciones gathers every
 * team together with its follow flag. Both keep the context, flags and lists in static fields that
 * the send methods read, so each send uses whatever the last load stored.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.database.Cursor;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

import java.util.ArrayList;

public class SuscripcionesManager {


    private static Context contexto;
    /**
     * Competition ids followed as a whole.
     */
    private static ArrayList<Competition> activas;
    /**
     * Holds team ids rather than competitions, each added at most once across competitions.
     */
    private static ArrayList<Competition> equiposActivos;
    private static boolean refrescarForzado;
    private static boolean soloNotificar;
    private static boolean actualizarSiempre;

    private static SuscripcionesDb suscripcionesDb;


    public static void iniciar(Context c, boolean refrescarForzado, boolean actualizarSiempre, boolean soloNotificar) {


        AppLog.debug("establecer", "contextObtenerSuscripcionesActivas=>" + c);
        contexto = c;
        Object[] objetos = {contexto};
        SuscripcionesManager.refrescarForzado = refrescarForzado;
        SuscripcionesManager.soloNotificar = soloNotificar;
        SuscripcionesManager.actualizarSiempre = actualizarSiempre;

        //obtengo una instancia de la base de datos
        if (suscripcionesDb == null)
            suscripcionesDb = SuscripcionesDb.getInstance(objetos);

        suscripcionesDb.abrirBaseDatos(contexto);
        activas = new ArrayList<Competition>();
        equiposActivos = new ArrayList<Competition>();

        Cursor c1 = suscripcionesDb.obtenerCompeticiones();
        int compIndex = c1.getColumnIndex("valueCompeticion");
        int followIndex = c1.getColumnIndex("siguiendoCompeticion");

        while (c1.moveToNext()) {
            String compeId = c1.getString(compIndex);
            // A fully followed competition is sent as one entry, and its teams are not listed.
            if (c1.getInt(followIndex) == 1) {
                //competicion seguida
                activas.add(new Competition(compeId, true));
            } else {
                Cursor c2 = suscripcionesDb.obtenerEquiposSiguiendo(compeId);
                int teamId = c2.getColumnIndex("valueEquipo");
                while (c2.moveToNext()) {
                    //Asegurarse que no se ha metido antes


                    if (!ListadoSuscripciones.containsCompetition(equiposActivos, c2.getString(teamId))) {
                        equiposActivos.add(new Competition(c2.getString(teamId), true));

                    }

                }
                c2.close();
            }
        }
        c1.close();
        suscripcionesDb.cerrarBaseDatos(contexto);
        // Runs after the database is closed, and sends nothing when both lists are empty.
        enviarAlServidor();

    }


    public static void enviarAlServidor() {

        //Descargar competiciones activas
        if (activas.size() > 0 || equiposActivos.size() > 0) {
            AppLog.debug("Refresco", ">>> Envio servidor");

            ServicioSuscripciones.running = true;
            SubscriptionLoader loader = new SubscriptionLoader(contexto, refrescarForzado, actualizarSiempre, soloNotificar);
            loader.execute(activas, equiposActivos);
        }
    }


    public static void cargarSuscripciones(Context c) {


        // The three flags are not set here, so the loader gets the values iniciar last stored, or
        // false if it never ran.
        contexto = c;
        Object[] objetos = {contexto};
        //obtengo una instancia de la base de datos
        if (suscripcionesDb == null)
            suscripcionesDb = SuscripcionesDb.getInstance(objetos);

        suscripcionesDb.abrirBaseDatos(contexto);
        activas = new ArrayList<Competition>();
        equiposActivos = new ArrayList<Competition>();

        Cursor c1 = suscripcionesDb.obtenerCompeticiones();
        int compIndex = c1.getColumnIndex("valueCompeticion");
        int followIndex = c1.getColumnIndex("siguiendoCompeticion");

        while (c1.moveToNext()) {
            String compeId = c1.getString(compIndex);
            if (c1.getInt(followIndex) == 1) {
                //competicion seguida
                activas.add(new Competition(compeId, true));
            } else {
                Cursor c2 = suscripcionesDb.obtenerEquiposCompeticion(compeId);
                int teamId = c2.getColumnIndex("valueEquipo");
                int followTeamId = c2.getColumnIndex("siguiendo");
                while (c2.moveToNext()) {
                    //Asegurarse que no se ha metido antes

                    if (!ListadoSuscripciones.containsCompetition(equiposActivos, c2.getString(teamId))) {

                        boolean follow = false;
                        // Every team is listed with its flag, so unfollowed teams are sent as
                        // false.
                        if (c2.getInt(followTeamId) == 1)
                            follow = true;

                        equiposActivos.add(new Competition(c2.getString(teamId), follow));

                    }

                }
                c2.close();
            }
        }
        c1.close();
        suscripcionesDb.cerrarBaseDatos(contexto);
        enviarPendientes();

    }

    public static void enviarPendientes() {


        // Unlike enviarAlServidor, this leaves ServicioSuscripciones.running untouched.
        if (activas.size() > 0 || equiposActivos.size() > 0) {
            SubscriptionLoader loader = new SubscriptionLoader(contexto, refrescarForzado, actualizarSiempre, soloNotificar);
            loader.execute(activas, equiposActivos);
        }

    }
}
