/*
 * Backs a two-level subscription list that first shows competitions and, once one is tapped, shows
 * that competition's teams with follow checkboxes. The mode lives in static fields shared with
 * ListadoSuscripciones and FragmentListadoSuscripciones: estaEnCompeticiones picks the level,
 * posicion picks the open competition, and cargando blocks taps while teams load. A competition's
 * teams come from the database while CacheManager reports its cache fresh, or are downloaded by a
 * TeamsLoader when the cache is expired and the network is up. Toggling a team records the change
 * in the activity's subscriptionsMap and keeps the competition's "all" toggle in step.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.NetworkHelper;
import com.fensaren.kirolbet.managers.TeamsLoader;
import com.fensaren.kirolbet.notification.CompeticionAdapter;

import java.util.ArrayList;

public class SuscripcionesAdapter extends BaseAdapter {

    /**
     * Static, and each constructor call replaces it, so the list belongs to whichever adapter was
     * built last.
     */
    public static ArrayList<EventGroup> competiciones;
    /**
     * True shows competitions, false shows the teams of competiciones.get(posicion); being a
     * Boolean with no initial value, getCount and getView throw if they unbox it before it is set.
     */
    public static Boolean estaEnCompeticiones;
    /**
     * While true, row taps are ignored and getCount falls back to the competition count.
     */
    public static Boolean cargando = false;
    /**
     * When set, the next competition row drawn calls eliminarCaducados, which may reopen the
     * competition matching CompeticionAdapter.competicionId.
     */
    public static boolean necesitaActualizar;
    /**
     * Index into competiciones of the competition whose teams are shown; also read by
     * alternarSeguimiento.
     */
    public static int posicion;
    public static int ultimaPosicion;
    private static Activity actividad;
    private static LayoutInflater inflater;
    /**
     * Read once from the config_estadisticas string resource; only the value "1" turns on stats
     * links.
     */
    private final boolean mostrarEstadisticas;
    private EquipoSuscripcion elementoActual;
    private Context contexto;

    public SuscripcionesAdapter(Activity activity, ArrayList<EventGroup> competitions) {
        actividad = activity;
        competiciones = competitions;
        inflater = (LayoutInflater) actividad
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contexto = activity;
        mostrarEstadisticas = contexto.getString(R.string.config_estadisticas).equals("1");
    }


    @Override
    public int getCount() {
        AppLog.debug("estaEnCompeticiones", "=>" + estaEnCompeticiones);
        // For example, with 5 competitions and an open one holding 20 teams, this returns 5 while
        // cargando is set and 20 once it clears in team mode.
        return estaEnCompeticiones || cargando ? competiciones.size() : competiciones.get(posicion).getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every visibility, text, check state and listener below is set
        // again on each bind.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.custom_list_suscripciones_item,
                    null);
        TextView nombre = (TextView) convertView.findViewById(R.id.nombreLocal);
        FontHelper.applyTypeface(nombre, contexto,
                contexto.getString(R.string.fuente_textos_evento_notificaciones));
        final ImageView flecha = (ImageView) convertView
                .findViewById(R.id.flecha);
        final ImageView estadisticas = (ImageView) convertView
                .findViewById(R.id.imagenEstadisticas);
        configurarEstrella(estadisticas);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkEquipo);

        //pijama
        if (position % 2 == 0) {
            // Even rows use the color1 backgrounds and odd rows color2, for both the row and the
            // stats icon.
            convertView
                    .setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
            estadisticas
                    .setBackgroundResource(R.color.color1_fondo_estadistica_suscripciones);
        } else {
            convertView
                    .setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
            estadisticas
                    .setBackgroundResource(R.color.color2_fondo_estadistica_suscripciones);
        }

        if (estaEnCompeticiones) {
            EventGroup competicion = competiciones.get(position);

            // Checked only while drawing competitions; eliminarCaducados can switch the adapter to
            // team mode in the middle of drawing the list.
            if (necesitaActualizar) {
                eliminarCaducados();
            }

            nombre.setText(competicion.getName());
            checkBox.setVisibility(View.GONE);
            flecha.setVisibility(View.VISIBLE);
            flecha.setImageDrawable(actividad.getResources().getDrawable(R.drawable.flecha_listado_siguiente));
            if (mostrarEstadisticas) {
                configurarEnlace(estadisticas, competicion.getDescription());
            }
            estadisticas.setVisibility(View.VISIBLE);
        } else {
            // Uses posicion, not position, because every team row belongs to the one open
            // competition.
            EventGroup competicion = competiciones.get(posicion);
            flecha.setVisibility(View.GONE);
            checkBox.setVisibility(View.VISIBLE);
            estadisticas.setVisibility(View.GONE);
            ultimaPosicion = posicion;
            // atRoot marks the first team row drawn after entering a competition, once its teams
            // are loaded. Header, save button, breadcrumb ("title1 > title2 > name", all
            // lower-cased) and the "all" toggle are set once, then atRoot is cleared.
            if (ListadoSuscripciones.atRoot && !cargando) {
                ListadoSuscripciones.showSaveEnabled();
                ListadoSuscripciones.actionBar.setTitle(competicion.getName());
                ListadoSuscripciones.breadCrumb
                        .setText(contexto.getString(R.string.title_activity_listado_notificaciones).toLowerCase() +
                                " > " + contexto.getString(R.string.title_activity_listado_suscripciones).toLowerCase() +
                                " > " + competicion.getName().toLowerCase());

                FontHelper.applyTypeface(ListadoSuscripciones.breadCrumb, contexto,
                        contexto.getString(R.string.fuente_textos_evento_notificaciones));

                actualizarEstadoTodos(competicion);
                comprobarSiEstanTodosMarcados(competicion);
                ListadoSuscripciones.atRoot = false;
            }
            ArrayList<EquipoSuscripcion> equipos = competicion.getItems();
            if (equipos != null) {
                // Guards against rows counted from the competition total while loading, which can
                // exceed the team count.
                if (position < equipos.size()) {
                    elementoActual = equipos.get(position);
                    nombre.setText(elementoActual.getName());
                    if (mostrarEstadisticas) {
                        configurarEnlace(estadisticas, competicion.getDescription());
                    }
                    // Only a following value of 1 counts as followed; anything else unchecks the
                    // box.
                    if (elementoActual.getFollowing() == 1) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                }
            }
        }
        // Set anew on each bind so the listener captures this row's position and checkbox.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug("estaEnCompeticiones", "Onclick=>" + estaEnCompeticiones);
                // At the competition level, a second tap is ignored until cargando clears, so only
                // one load runs at a time.
                if (estaEnCompeticiones && !cargando) {
                    posicion = position;
                    EventGroup competicion = competiciones.get(posicion);
                    cargando = true;
                    ListadoSuscripciones.progressBar.setVisibility(View.VISIBLE);

                    NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(actividad);
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                        // Three outcomes. Connected and cache expired: download with TeamsLoader,
                        // leaving cargando and the spinner set here. Cache still valid: load from
                        // the database at once and hide the spinner. Expired and no connected
                        // network: show a toast and stay on the competition list.
                        if (networkInfo.isConnected() && networkInfo.isAvailable() && CacheManager.isCompetitionExpired(competicion.getName(), actividad)) {
                            //descargar nuevos equipos
                            AppLog.debug("sus", "con conexion caducados descargando");
                            new TeamsLoader(actividad, competicion, competicion.getName(), posicion);
                            // Switched before the download completes; getCount still shows
                            // competitions only because cargando stays true.
                            estaEnCompeticiones = false;
                        } else if (!CacheManager.isCompetitionExpired(competicion.getName(), actividad)) {
                            AppLog.debug("sus", "con conexion sin caducar obteniendo desde BD");
                            // Teams are loaded from the database, then both adapters are refreshed
                            // before the mode flags flip to team mode.
                            FragmentListadoSuscripciones.loadTeams(competicion, position);
                            FragmentListadoSuscripciones.refreshAdapter();
                            notifyDataSetChanged();
                            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                            cargando = false;
                            estaEnCompeticiones = false;
                        }
                    } else if (!CacheManager.isCompetitionExpired(competicion.getName(), actividad)) {
                        //descargar lo que hay en bd
                        AppLog.debug("sus", "sin conexion sin caducar obteniendo desde BD");

                        FragmentListadoSuscripciones.loadTeams(competicion, position);
                        FragmentListadoSuscripciones.refreshAdapter();
                        notifyDataSetChanged();
                        ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                        cargando = false;
                        estaEnCompeticiones = false;

                    } else {
                        // no se puede descargar quitar el spinner y decir que no tiene conexion
                        ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                        Toast.makeText(actividad, actividad.getString(R.string.sin_conexion_descarga_equipos), Toast.LENGTH_LONG).show();
                        // estaEnCompeticiones stays true, so the user remains on the competition
                        // list and can tap again.
                        cargando = false;

                    }
                } else if (!estaEnCompeticiones && !cargando) {
                    // At the team level, tapping anywhere on the row flips the follow state, just
                    // as the checkbox does.
                    alternarSeguimiento(checkBox, position);
                }

            }

        });


        // A CheckBox toggles itself when clicked; alternarSeguimiento then sets it explicitly from
        // the model's previous state, so the two agree.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alternarSeguimiento(checkBox, position);
            }
        });
        return convertView;
    }

    /**
     * Runs only when stats are off, swapping in the unmarked star; the themed getDrawable overload
     * is used from Lollipop on and the older one below.
     */
    private void configurarEstrella(ImageView estadisticas) {
        if (!mostrarEstadisticas) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                estadisticas.setImageDrawable(contexto.getResources().getDrawable(R.drawable.estrella_desmarcado,
                        contexto.getTheme()));
            } else {
                estadisticas.setImageDrawable(contexto.getResources().getDrawable(R.drawable.estrella_desmarcado));
            }
        }
    }

    /**
     * Looks for the competition whose id equals CompeticionAdapter.competicionId and opens it
     * through seleccionarCompeticion only if its cache is still fresh. The flag is cleared in
     * every case, so this runs once per request.
     */
    private void eliminarCaducados() {
        for (int i = 0; i < competiciones.size(); i++) {
            if (competiciones.get(i).getId() == CompeticionAdapter.competicionId) {
                if (!CacheManager.isCompetitionExpired(competiciones.get(i).getName(), actividad)) {
                    //descargar lo que hay en bd
                    seleccionarCompeticion(i);
                    estaEnCompeticiones = false;
                }
            }
        }
        necesitaActualizar = false;
    }

    private void alternarSeguimiento(CheckBox checkBox, int pos) {
        // pos selects the team row while posicion selects the competition.
        EquipoSuscripcion equipo = (EquipoSuscripcion) competiciones.get(posicion).getItems().get(pos);
        EventGroup competicion = competiciones.get(posicion);
        // The prior state is written to the pending map before the model changes, e.g. a team at 1
        // is recorded as 1 to 0 and then set to 0.
        int estadoAnterior = equipo.getFollowing();
        if (estadoAnterior == 1) {
            checkBox.setChecked(false);
            guardarSeleccion(String.valueOf(equipo.getValue()), estadoAnterior, 0);
            equipo.setFollowing(0);
        } else {
            checkBox.setChecked(true);
            guardarSeleccion(String.valueOf(equipo.getValue()), estadoAnterior, 1);
            equipo.setFollowing(1);
        }
        comprobarSiEstanTodosMarcados(competicion);
        // Runs after the recount above so the toggle shows the state it just stored.
        actualizarEstadoTodos(competicion);
    }

    public static void guardarSeleccion(String valor, int estadoAnterior, int estado) {
        /*
        La magia de guardar los datos en el hashmap de la Activity, encapsulado en este método
        y llamado desde este Adaptador.
         */
        PendingChanges.markPendingChanges(actividad);
        // Only the first change for a key keeps its original state, and later ones update just the
        // target, so following then unfollowing a team leaves an entry of 0 to 0.
        if (!ListadoSuscripciones.subscriptionsMap.containsKey(valor))
            ListadoSuscripciones.subscriptionsMap.put(valor, new SubscriptionStatus(estadoAnterior, estado));
        else
            ListadoSuscripciones.subscriptionsMap.get(valor).setState(estado);
    }

    /**
     * Counts followed teams. If every team is followed and there is at least one, it sets the
     * competition state to 1 and records 0 to 1; otherwise, only when the state was 1, it resets
     * it to 0 and records 1 to 0. An empty team list never marks the toggle. It does nothing until
     * an adapter has set actividad, and errors such as a null team list are logged instead of
     * thrown.
     */
    public static void comprobarSiEstanTodosMarcados(final EventGroup competicion) {
        if (actividad != null) {
            try {
                int sumaChecks;
                ArrayList<EquipoSuscripcion> equipos = competicion.getItems();
                sumaChecks = 0;
                for (int k = 0; k < equipos.size(); ++k) {
                    if (equipos.get(k).getFollowing() == 1) {
                        ++sumaChecks;

                    }
                }
                //Comprobación de todos marcados
                if (sumaChecks == equipos.size() && equipos.size() > 0) {
                    //Marcar toggle todos
                    competicion.setState(1);
                    ListadoSuscripciones.recordChange(String.valueOf(competicion.getId()), 0, 1);
                    actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The toggle UI changes only while the adapter is still in team mode.
                            if (estaEnCompeticiones == false) {
                                ListadoSuscripciones.showAllMarked();
                            }
                        }
                    });
                } else {
                    if (competicion.getState() == 1) {
                        //Desmarcar toggle
                        competicion.setState(0);
                        ListadoSuscripciones.recordChange(String.valueOf(competicion.getId()), 1, 0);

                        actividad.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (estaEnCompeticiones == false) {
                                    ListadoSuscripciones.showAllUnmarked();
                                }
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                AppLog.debug("ex", "comprobarSiEstanTodosMarcados: " + ex);
            }
        }
    }

    /**
     * Each click opens url with ACTION_VIEW; on a recycled view this listener replaces the earlier
     * one.
     */
    public void configurarEnlace(ImageView estadisticas, final String url) {

        estadisticas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                actividad.startActivity(intent);
            }
        });
    }

    /**
     * Shows the toggle from the stored competition state without recounting teams.
     */
    private void actualizarEstadoTodos(EventGroup competicion) {
        if (competicion.getState() == 1) {
            ListadoSuscripciones.showAllMarked();
        } else {
            ListadoSuscripciones.showAllUnmarked();
        }
    }

    /**
     * Uses the same three-way logic as a competition tap but does not show the progress bar first;
     * this.posicion writes the shared static field.
     */
    public void seleccionarCompeticion(int position) {
        this.posicion = position;
        EventGroup competicion = competiciones.get(posicion);
        cargando = true;

        NetworkInfo networkInfo = NetworkHelper.getActiveNetworkInfo(actividad);
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            if (networkInfo.isConnected() && networkInfo.isAvailable() && CacheManager.isCompetitionExpired(competicion.getName(), actividad)) {
                //descargar nuevos equipos
                AppLog.debug("sus", "Equipos array con conexion caducados descargando");
                new TeamsLoader(actividad, competicion, competicion.getName(), posicion);
                estaEnCompeticiones = false;
            } else if (!CacheManager.isCompetitionExpired(competicion.getName(), actividad)) {
                //descargar lo que hay en bd
                AppLog.debug("sus", "Equipos array con conexion sin caducar obteniendo desde BD");

                FragmentListadoSuscripciones.loadTeams(competicion, position);
                FragmentListadoSuscripciones.refreshAdapter();
                notifyDataSetChanged();
                ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                cargando = false;
                estaEnCompeticiones = false;

            }
        } else if (!CacheManager.isCompetitionExpired(competicion.getName(), actividad)) {
            //descargar lo que hay en bd
            AppLog.debug("sus", "Equipos array sin conexion sin caducar obteniendo desde BD");

            FragmentListadoSuscripciones.loadTeams(competicion, position);
            FragmentListadoSuscripciones.refreshAdapter();
            notifyDataSetChanged();
            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
            cargando = false;
            estaEnCompeticiones = false;
        } else {
            // no se puede descargar quitar el spinner y decir que no tiene conexion
            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
            Toast.makeText(actividad, actividad.getString(R.string.sin_conexion_descarga_equipos), Toast.LENGTH_LONG).show();
            // estaEnCompeticiones is left unchanged, so the competition list stays shown.
            cargando = false;
        }
    }

}
