/*
 * Lists the teams the user follows, gathered across competitions, and lets the user unfollow one
 * from a long-press context menu. onResume resets the static name and id lists and builds an
 * adapter from them. refreshEmptyState then fills them through loadCompetitions and loadTeams and
 * shows or hides the empty panel. Unfollowing updates the local database, removes the row from the
 * adapter's static lists and starts a SubscriptionLoader for that team. The activity, adapter,
 * lists and database are static, so onAttach and onResume must run before the static methods are
 * used.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.NotificationFontStyler;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionLoader;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ScheduledFuture;

public class TeamsFragment extends ListFragment {

    public static ScheduledFuture refreshFuture;

    private SubscriptionTable eventDatabase = null;
    private java.util.ArrayList<String> eventNames = null;
    private java.util.ArrayList<String> eventUrls = null;
    NotificacionEvento currentEntry = null;
    Calendar calendar = null;
    String emptyText = "";
    public int selectedMode = 1;

    public static Activity activity;
    private LayoutInflater inflater;

    static CompeticionSimpleAdapter subscriptionsAdapter;

    /**
     * Parallel lists: index i of teamNames belongs to index i of teamIds. onResume must create
     * them before loadTeams runs.
     */
    static ArrayList<String> teamNames;
    static ArrayList<Integer> teamIds;

    static Database database;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.listado_custom_vacio_equipos, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registering the list view makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(getListView());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Queries the competitions whose siguiendoCompeticion is "0" and calls loadTeams for each one
     * with its name and value. The list loadTeams returns is not used; only the entries it adds to
     * teamNames and teamIds matter.
     */
    public static void loadCompetitions(Context context){
        database = new Database(context);
        Database.open();

        String columns[] = {"nombreCompeticion", "valueCompeticion"};

        String where = "siguiendoCompeticion= ?";
        String args[] = new String[]{"0"};

        Cursor cursor = database.queryRows(columns, where, args, null, null, null, "competiciones");

        int colNombre = cursor.getColumnIndex("nombreCompeticion");
        int colValue = cursor.getColumnIndex("valueCompeticion");

        while (cursor.moveToNext()) {
            String nombre = cursor.getString(colNombre);
            // The value is read as an int and turned back into a string inside loadTeams to match
            // competicionEquipo.
            int value = cursor.getInt(colValue);

            loadTeams(nombre, value);
        }

        cursor.close();
        Database.close();
    }

    /**
     * Selects the rows of suscripcionesEquipo with the given competition value and siguiendo "1",
     * ordered by nombreEquipo, and appends each new name with its id. The competition name
     * parameter does not enter the query.
     */
    public static ArrayList<Object> loadTeams(String competition, int value){
        database = new Database(activity);
        Database.open();

        String columns[] = Database.teamSubscriptionColumns;

        String where = "competicionEquipo= ? AND siguiendo=?";
        String args[] = new String[]{Integer.toString(value), "1"};

        ArrayList<Object> arrayEntidades = new ArrayList<Object>();

        Cursor cursor = database.queryRows(columns, where, args, null, null, "nombreEquipo", "suscripcionesEquipo");

        int colValue = cursor.getColumnIndex("valueEquipo");
        int colNombre = cursor.getColumnIndex("nombreEquipo");
        int colRecibir = cursor.getColumnIndex("siguiendo");

        while (cursor.moveToNext()) {
            int valorEquipo = cursor.getInt(colValue);
            String nombreEquipo = cursor.getString(colNombre);
            int recibir = cursor.getInt(colRecibir);

            // a team followed in several competitions is listed once, keeping names and ids aligned
            if(!teamNames.contains(nombreEquipo)) {
                teamNames.add(nombreEquipo);
                teamIds.add(valorEquipo);
            }
        }

        cursor.close();
        Database.close();

        return arrayEntidades;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored statically for loadTeams, refreshEmptyState and the button listener, all of which
        // read it instead of a fragment reference.
        TeamsFragment.activity = activity;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.debug("inflate", "onResumeEquipos");

        // Fresh lists on every resume, so the entries loaded last time are dropped before
        // reloading.
        teamNames = new ArrayList<>();
        teamIds = new ArrayList<>();

        subscriptionsAdapter = new CompeticionSimpleAdapter(activity, teamNames, teamIds);

        setListAdapter(subscriptionsAdapter);

        // Besides toggling the panel, this call fills teamNames and teamIds from the database.
        refreshEmptyState();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        String dejarDeSeguir = getString(R.string.dejar_de_seguir);

        // se le agrega el nombre del equipo
        menu.add(dejarDeSeguir + CompeticionSimpleAdapter.nombres.get(info.position));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The team id and name are read back from the pressed row's views. The id text must be a
        // plain integer for Integer.parseInt.
        String teamValue = (String) ((TextView) info.targetView.findViewById(R.id.valueCompeticion)).getText();
        String nombreCompeticionEquipo= (String) ((TextView) info.targetView.findViewById(R.id.nombreCompeticion)).getText();

        // The local record is updated before the row leaves the lists and before the loader
        // starts.
        SuscripcionesDb.actualizarEquipo(Integer.parseInt(teamValue), nombreCompeticionEquipo, 0, activity);

        // Removes by the position the menu was opened on, from both lists so names and ids stay
        // aligned. notifyDataSetChanged must follow, or the list keeps showing the old row.
        CompeticionSimpleAdapter.nombres.remove(info.position);
        CompeticionSimpleAdapter.ids.remove(info.position);
        subscriptionsAdapter.notifyDataSetChanged();

        // An empty competitions list and a one-element teams list are passed, so the loader
        // handles this team alone, marked with false.
        ArrayList<Competition> competiciones = new ArrayList<Competition>();

        ArrayList<Competition> equipos = new ArrayList<Competition>();
        equipos.add(new Competition(teamValue, false));

        new SubscriptionLoader(activity, false, false, false).execute(competiciones, equipos);

        return super.onContextItemSelected(item);
    }

    /**
     * Loads first, then decides on the panel from the size of teamNames. With teams it hides the
     * panel. Without teams it shows the panel, styles it and wires its button to the subscriptions
     * list, and this does nothing when the panel is not in the layout.
     */
    public static void refreshEmptyState(){

        // Only onResume resets the lists, but loadTeams skips names already present, so calling
        // this again adds no duplicate rows.
        loadCompetitions(activity);

        if(teamNames.size() > 0) {
            RelativeLayout layoutNotificaciones = (RelativeLayout) TeamsFragment.activity.findViewById(R.id.layoutVacioEquipos);
            if(layoutNotificaciones != null)
                layoutNotificaciones.setVisibility(View.INVISIBLE);
        }
        else{

            RelativeLayout layoutNotificaciones = (RelativeLayout) TeamsFragment.activity.findViewById(R.id.layoutVacioEquipos);
            if(layoutNotificaciones != null) {
                layoutNotificaciones.setVisibility(View.VISIBLE);

                AutoResizeTextView titleNotificaciones = (AutoResizeTextView) TeamsFragment.activity.findViewById(R.id.titleEquipos);
                AutoResizeTextView subtitleListaNotificaciones = (AutoResizeTextView) TeamsFragment.activity.findViewById(R.id.subtitleEquipos);
                Button botonListaNotificaciones = (Button) TeamsFragment.activity.findViewById(R.id.botonEquipos);
                NotificationFontStyler.applyNotificationsFonts(titleNotificaciones, subtitleListaNotificaciones, botonListaNotificaciones, activity.getString(R.string.titleListadoVacioEquipos), activity.getString(R.string.subtitleListadoVacioEquipos), activity.getString(R.string.subtitleListadoVacioEquiposNegrita), activity.getString(R.string.botonListadoVacioVerEquipos), activity);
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

}
