/*
 * Lists the competitions the user follows, loading those whose siguiendoCompeticion is 1 from the
 * competiciones table. onAttach keeps the activity and onResume builds new lists and a
 * CompeticionAdapter around them. It then calls actualizarVista, which refills those same lists in
 * place and shows or hides the empty-state layout. Lists, adapter, activity and flags are static,
 * so CompeticionAdapter can call actualizarVista after an untick. That call relies on onAttach and
 * onResume having already run, because it reads activity and the lists.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.NotificationFontStyler;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

public class CompeticionesFragment extends ListFragment {
    /**
     * Static, so the adapter built in onResume is the one that stays bound to the shared lists.
     */
    static CompeticionAdapter adapter;

    static ArrayList<String> nombres = null;
    static ArrayList<String> valores = null;
    public static ScheduledFuture tareaProgramada = null;
    static Database dbHelper;

    private SubscriptionTable db = null;
    private ArrayList<String> nombresTemporales = null;
    private ArrayList<String> valoresTemporales = null;
    private static boolean mostrandoVacio = false;
    private static View vistaVacia = null;
    /**
     * Set by cargarCompeticiones from the cursor's row count and read right after by
     * actualizarVista.
     */
    private static boolean tieneCompeticiones = false;


    NotificacionEvento evento = null;
    Calendar fechaEvento = null;
    /**
     * Static and set in onAttach, so static methods such as actualizarVista can reach views and
     * start activities.
     */
    public static Activity activity;

    String textoEvento = "";

    public int estado = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {


        // The inflated layout is also kept in the static vistaVacia before being returned as the
        // fragment's view.
        vistaVacia = inflater.inflate(R.layout.listado_custom_vacio_competiciones, null);
        return vistaVacia;
    }

    /**
     * Refills the static lists with the competitions with siguiendoCompeticion = 1, ordered by
     * name, so a refresh after an untick does not list them twice. nombres and valores must
     * already be non-null.
     */
    public static void cargarCompeticiones(Context context){
        // A new Database helper is created on every call; it is opened here and closed before
        // returning.
        dbHelper = new Database(context);
        //Abrir base de datos
        dbHelper.open();

        String[] columnas ={"nombreCompeticion","valueCompeticion"};
        // The followed flag is bound through selectionArgs to the ? placeholder rather than
        // concatenated into the selection.
        String[] selectionArgs = {"1"};
        Cursor c = dbHelper.queryRows(columnas, "siguiendoCompeticion= ?" ,selectionArgs, null,null,"nombreCompeticion","competiciones" );
        nombres.clear();
        valores.clear();

        int nombreIndex = c.getColumnIndex("nombreCompeticion");
        int valueIndex = c.getColumnIndex("valueCompeticion");

        while (c.moveToNext()){

            String nombre = c.getString(nombreIndex);

            String value = c.getString(valueIndex);

            nombres.add(nombre);

            valores.add(value);
        }

        // An empty result sets the flag to false, which makes actualizarVista show the empty-state
        // layout.
        if(c.getCount()>0){
            tieneCompeticiones = true;
        }else{
            tieneCompeticiones = false;
        }

        c.close();
        dbHelper.close();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns the static field, so the last attached activity is the one used by every static
        // method.
        this.activity = activity;

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.log("inflate", "onResumeCompeti");
        // New lists are made on each resume and handed to the adapter; cargarCompeticiones then
        // fills these same objects in place.
        nombres = new ArrayList<>();
        valores = new ArrayList<>();
        adapter = new CompeticionAdapter(activity, nombres, valores);
        setListAdapter(adapter);
        actualizarVista();
    }


    /**
     * Reloads first so tieneCompeticiones reflects the database before the empty layout is
     * toggled.
     */
    public static void actualizarVista(){
        cargarCompeticiones(activity);
        if(tieneCompeticiones){
            RelativeLayout layoutVacio = (RelativeLayout) activity.findViewById(R.id.layoutVacioCompeticiones);
            // The empty layout is looked up in the whole activity and may be absent, hence the
            // null checks in both branches.
            if (layoutVacio != null)  layoutVacio.setVisibility(View.INVISIBLE);
        }else{
            RelativeLayout layoutVacio = (RelativeLayout) activity.findViewById(R.id.layoutVacioCompeticiones);
            if (layoutVacio != null) {
                layoutVacio.setVisibility(View.VISIBLE);



                AutoResizeTextView tituloVacio = (AutoResizeTextView) activity.findViewById(R.id.titleCompeticiones);
                AutoResizeTextView subtituloVacio = (AutoResizeTextView) activity.findViewById(R.id.subtitleCompeticiones);
                Button botonVacio = (Button) activity.findViewById(R.id.botonCompeticiones);

                //Configuramos las fuentes de los textos
                NotificationFontStyler.applyNotificationsFonts(
                        tituloVacio,
                        subtituloVacio,
                        botonVacio,
                        activity.getString(R.string.titleListadoVacioCompeticiones),
                        activity.getString(R.string.subtitleListadoVacioCompeticiones),
                        activity.getString(R.string.subtitleListadoVacioCompeticionesNegrita),
                        activity.getString(R.string.botonListadoVacioVerEquipos),
                        activity);


                // The button gets its click handler only when the empty layout is shown.
                configurarBoton(botonVacio);
            }
        }
    }

    private static void configurarBoton(Button botonVacio){
        botonVacio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the empty state the button opens the subscriptions listing.
                Intent eventos = new Intent(activity, ListadoSuscripciones.class);
                activity.startActivity(eventos);
            }
        });
    }
}
