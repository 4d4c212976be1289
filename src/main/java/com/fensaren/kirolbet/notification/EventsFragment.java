/*
 * Shows the user's subscribed events as a list grouped under competition headers, with an
 * empty-state panel and pull-to-refresh. buildEventList reads the subscriptions and keeps the
 * active events still inside their window. It sorts them, then walks the competitions table,
 * putting a header before each competition's events and appending an others group. The list,
 * adapter, pull view and activity are static fields shared with updateEmptyView and the refresh
 * tasks, so onAttach and then onResume must run before any of them. A pull downloads and rebuilds
 * once the stored expiry has passed; before that it only ends the animation.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.NotificationFontStyler;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SuscripcionesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;

public class EventsFragment extends ListFragment {

    public static ScheduledFuture refreshFuture;

    /**
     * Static so the refresh tasks can end the pull animation. It is looked up in onResume and is
     * null before that.
     */
    public static PullToRefreshListView pullToRefreshList;

    private SubscriptionTable eventDatabase = null;
    private java.util.Vector<EventItem> eventItems;
    private java.util.Vector<EventItem> pendingEvents = null;

    NotificacionEvento currentEntry = null;
    String emptyText = "";
    public int selectedMode = 1;

    /**
     * Added to each start time in buildEventList to get the moment the event drops out of the
     * list.
     */
    private long eventWindowMillis = 10800000;
    private ArrayList<NotificacionEvento> allEvents = null;
    private ArrayList<String> competitionIds = null;
    public static Activity activity;
    private LayoutInflater inflater;

    /**
     * buildEventList first fills this with the filtered events, and onResume then replaces it with
     * the grouped list including headers. Either way it is empty exactly when no event passed the
     * filter, which is all updateEmptyView checks.
     */
    private static ArrayList<NotificacionEvento> events;
    /**
     * Recreated on every onResume. refreshList notifies it after swapping the static
     * NotificacionAdapter.eventos list.
     */
    public static NotificacionAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.listado_custom_vacio_notificaciones, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept in a static field so the static methods and the AsyncTasks can reach it. The last
        // activity attached wins.
        EventsFragment.activity = activity;
    }

    /**
     * Rebuilds the list, including both database reads, on the calling thread and only posts
     * notifyDataSetChanged to the UI thread. NotificacionAdapter.eventos must be replaced before
     * the notify, or the adapter would redraw the old list.
     */
    public void refreshList() {
        NotificacionAdapter.eventos = buildEventList();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns the display list: for each competition row, one header (tipo 1) followed by its
     * events (tipo 0), then the others group. As side effects it refills events, allEvents and
     * competitionIds.
     */
    private ArrayList<NotificacionEvento> buildEventList()
    {
        // The subscription table is fetched once per fragment instance and reused on later
        // rebuilds.
        if (eventDatabase == null)
            eventDatabase = SubscriptionTable.getInstance(new Object[] { activity });

        // Both lists start empty on every call, so repeated refreshes do not pile up entries.
        events = new ArrayList<>();
        allEvents = new ArrayList<>();

        // recuperamos los eventos suscritos
        SubscriptionTable.openDatabase();
        // The read is bracketed by openDatabase and closeDatabase; getSubscriptions must run
        // between them.
        eventItems = eventDatabase.getSubscriptions();
        SubscriptionTable.closeDatabase();

        // A single reference time for the whole loop, so every item is compared against the same
        // instant.
        long horaActual = Calendar.getInstance().getTimeInMillis();

        for(EventItem item : eventItems) {

            long horaInicio = item.getStartTime();

            long horaLimite = horaInicio + eventWindowMillis;

            AppLog.debug("Refresco", "--------------------------------------------");
            AppLog.debug("Refresco", "evento => " + item.getName());


            AppLog.debug("Refresco", "status => " + item.isActive());
            AppLog.debug("Refresco", "horaInicio => " + item.getStartTime());

           if(item.isActive()) {
                   // Shows active events that have not started yet or started no more than
                   // eventWindowMillis ago. With a 10:00 start, the event is shown at 13:00
                   // and hidden at 13:01. An item whose startTime stayed 0 is never shown.
                   if(horaLimite >= horaActual) {
                        // ponemos el evento
                        AppLog.debug("listadoNotif", "mostrarEvento => " + item.getName());

                        currentEntry = new NotificacionEvento();
                        currentEntry.setTitulo(item.getName());

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(horaInicio);
                        currentEntry.setNombreEvento(item.getCompetitionId());
                        currentEntry.setFecha(cal);
                        currentEntry.setSlug(item.getUrl());
                        currentEntry.setExtra(emptyText);
                        currentEntry.setTipo(0);


                        // creamos la entrada
                        events.add(currentEntry);
                        allEvents.add(currentEntry);
                   }
           }
        }

        // Ordenamos el array
        Collections.sort(events, new NotificationComparator());
        Collections.sort(allEvents, new NotificationComparator());

        // añadimos cabeceras y mostramos el nombre de las competiciones
        Database database = new Database(activity);

        // Collects the value of every competition row, so addOtherEvents treats as others only
        // events whose competition has no row at all.
        competitionIds = new ArrayList<>();

        Database.open();

        String[] allColumns = Database.competitionColumns;

        Cursor c = database.query("valueCompeticion", "competiciones",
                allColumns);

        int colValor = c.getColumnIndex("valueCompeticion");
        int colNombre = c.getColumnIndex("nombreCompeticion");
        int colEstad = c.getColumnIndex("estadisticasCompeticion");
        int colSeguido = c.getColumnIndex("siguiendoCompeticion");

        ArrayList<NotificacionEvento> listadoEvento = new ArrayList<>();

        // Headers appear in the order the cursor returns competitions. For competitions A then B
        // and sorted events a1, b1, a2, the result is A, a1, a2, B, b1. A competition with no
        // matching event adds nothing, not even a header.
        while (c.moveToNext()) {
            String mostrarNombre = c.getString(colNombre);
            String valorCompeticion = c.getString(colValor);

            competitionIds.add(valorCompeticion);
            // la cabecera de la competición solo se añade una vez
            boolean introducirNombreCompeticion = true;

            for(int i = 0; i < events.size(); i++) {
                String competicionEvento = events.get(i).getNombreEvento();

                if (competicionEvento.equals(valorCompeticion)) {

                    if(introducirNombreCompeticion) {
                        NotificacionEvento cabeceraCompeticion = new NotificacionEvento();
                        cabeceraCompeticion.setTitulo(mostrarNombre);
                        cabeceraCompeticion.setTipo(1);
                        cabeceraCompeticion.setNombreEvento(valorCompeticion);
                        listadoEvento.add(cabeceraCompeticion);

                        introducirNombreCompeticion = false;
                    }

                    listadoEvento.add(events.get(i));


                }
            }

        }

        // añadimos otros eventos
        addOtherEvents(listadoEvento);

        c.close();
        Database.close();

        return listadoEvento;
    }


    /**
     * Appends one header labelled by getOthersLabel, then every event whose competition id was not
     * found in the table, in allEvents order. With no such event it adds nothing, not even the
     * header. It relies on allEvents and competitionIds from the same buildEventList call.
     */
    private void addOtherEvents(ArrayList<NotificacionEvento> listadoEvento) {

        boolean introducirOtros = true;
        for(int i = 0; i < allEvents.size(); i++) {

            NotificacionEvento allEvent = allEvents.get(i);
            String eventCompetitionEntry = allEvent.getNombreEvento();

            if(!competitionIds.contains(eventCompetitionEntry)) {

                if(introducirOtros) {
                    NotificacionEvento cabeceraCompeticion = new NotificacionEvento();
                    cabeceraCompeticion.setTitulo(getOthersLabel());
                    cabeceraCompeticion.setTipo(1);
                    // The others header carries the fixed id "99999" where competition headers
                    // carry their competition value.
                    cabeceraCompeticion.setNombreEvento("99999");
                    listadoEvento.add(cabeceraCompeticion);

                    introducirOtros = false;
                }

                listadoEvento.add(allEvent);

            }
        }
    }

    /**
     * Lowercases the whole label, then uppercases only its first character, so a label such as
     * "OTHER" comes out as "Other".
     */
    private String getOthersLabel() {
        String others = EventsFragment.activity.getString(R.string.lateral_otros).toLowerCase();
        return others.substring(0, 1).toUpperCase() + others.substring(1);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.debug("inflate", "onResumeNoti");

        // Each resume rebuilds the list and makes a new adapter, so data changed while the
        // fragment was hidden shows up.
        events = buildEventList();
        adapter = new NotificacionAdapter(activity, events);
        setListAdapter(adapter);

        updateEmptyView();

        pullToRefreshList = (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_notificaciones);

        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The stored expiry defaults to 0, so the very first pull always triggers a
                // download.
                Long refreshExpiry = Long.valueOf(PrefsHelper.getPrefs(EventsFragment.activity).getLong("caducidadPullToRefresh", 0));
                if (refreshExpiry <= System.currentTimeMillis()) {
                    // si ha caducado, se produce un refresco de BD real, además se actualiza la caducidad
                    saveRefreshExpiry();
                    new DownloadSubscriptionsTask().execute();
                } else {
                    // Before the expiry nothing is reloaded; the task only closes the pull
                    // animation.
                    new CachedRefreshTask().execute();
                }
            }
        });

    }

    /**
     * With entries it hides the empty panel and its button. With none it shows the panel, styles
     * its texts and wires the button to open the subscriptions list. Both branches do nothing when
     * the panel is not in the current layout.
     */
    public static void updateEmptyView(){
        if(events.size() > 0) {
            RelativeLayout layoutNotificaciones = (RelativeLayout) EventsFragment.activity.findViewById(R.id.layoutVacioNotificaciones);
            if(layoutNotificaciones != null) {
                Button botonListaNotificaciones = (Button) EventsFragment.activity.findViewById(R.id.botonNotificaciones);
                botonListaNotificaciones.setVisibility(View.INVISIBLE);
                layoutNotificaciones.setVisibility(View.INVISIBLE);
            }
        }
        else{

            RelativeLayout layoutNotificaciones = (RelativeLayout) EventsFragment.activity.findViewById(R.id.layoutVacioNotificaciones);
            if(layoutNotificaciones != null) {
                layoutNotificaciones.setVisibility(View.VISIBLE);

                AutoResizeTextView titleNotificaciones = (AutoResizeTextView) EventsFragment.activity.findViewById(R.id.titleNotificaciones);
                AutoResizeTextView subtitleListaNotificaciones = (AutoResizeTextView) EventsFragment.activity.findViewById(R.id.subtitleNotificaciones);
                Button botonListaNotificaciones = (Button) EventsFragment.activity.findViewById(R.id.botonNotificaciones);

                botonListaNotificaciones.setVisibility(View.VISIBLE);

                // The button label is lowercased and trimmed, then capitalized by StringUtils, so
                // only its first letter ends up upper case.
                NotificationFontStyler.applyNotificationsFonts(titleNotificaciones, subtitleListaNotificaciones, botonListaNotificaciones, activity.getString(R.string.titleListadoVacioNotificaciones), activity.getString(R.string.subtitleListadoVacioNotificaciones), activity.getString(R.string.subtitleListadoVacioNotificacionesNegrita), org.apache.commons.lang3.StringUtils.capitalize(activity.getString(R.string.botonListadoVacioVerEquipos).toLowerCase().trim()), activity);
                setButtonAction(botonListaNotificaciones);
            }
        }
    }

    private static void setButtonAction(Button botonListaNotificaciones) {
        botonListaNotificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ListadoSuscripciones.class);
                activity.startActivity(intent);
            }
        });
    }

    // Funciones para pullToRefresh
    private void saveRefreshExpiry() {
        // The string resource is parsed as a number of milliseconds and added to now. Long.valueOf
        // throws NumberFormatException if the resource is not numeric.
        PrefsHelper.saveLong("caducidadPullToRefresh", System.currentTimeMillis() + Long.valueOf(getString(R.string.caducidadPullToRefresh)), EventsFragment.activity);
    }

    /**
     * Runs SuscripcionesManager.iniciar off the UI thread. Then, on the UI thread, it ends the
     * pull animation, rebuilds the list and updates the empty view, in that order. The returned
     * array is empty and is not read.
     */
    private class DownloadSubscriptionsTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... unused) {
            AppLog.debug("Refresco", "DescargarSuscripciones");
            SuscripcionesManager.iniciar(activity, true, false, false);
            return new String[]{};
        }

        @Override
        protected void onPostExecute(String[] resultado) {
            AppLog.debug("Refresco", "PostExecute");
            EventsFragment.pullToRefreshList.onRefreshComplete();
            refreshList();
            updateEmptyView();
            super.onPostExecute(resultado);
        }
    }

    /**
     * The background step does nothing. onPostExecute runs on the UI thread after onRefresh has
     * returned, and there it closes the refresh animation without touching the list.
     */
    private class CachedRefreshTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... unused) {
            return null;
        }

        @Override
        protected void onPostExecute(String[] resultado) {
            EventsFragment.pullToRefreshList.onRefreshComplete();
            super.onPostExecute(resultado);
        }
    }

}
