/*
 * Activity that shows subscriptions on two levels, the list of competitions and the contents of
 * one competition; SuscripcionesAdapter.estaEnCompeticiones and atRoot record which level is
 * showing. Views, menu items and change maps are kept in static fields so that static helpers can
 * reach them. The save and mark-all menu items start hidden. Mark-all flips every item of the last
 * opened group and records the change in changedSubscriptions. Save starts an update task when a
 * network is connected and then steps back. Stepping back from a competition returns to the root;
 * stepping back from the root stores followed competitions and finishes.
 */
package com.fensaren.kirolbet.suscriptions;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.analytics.AnalyticsTracker;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.ApiLevelUtils;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SuscripcionesUpdateTask;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.web.WebViewManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@TargetApi(14)
public class ListadoSuscripciones extends AppCompatActivity {
    /**
     * Each onCreate reassigns these statics, so they always refer to the most recently created
     * instance and its views.
     */
    public static Context appContext;
    public static boolean active = false;
    public static ActionBar actionBar;
    public static android.app.Activity activity;
    public static MenuItem saveItem, markAllItem;
    public static ProgressBar progressBar;
    public static Menu menu;
    static SharedPreferences preferences;
    public static ArrayList<Competition> competitions;
    public static ArrayList<Competition> selectedCompetitions;
    public static Map<String, SubscriptionStatus> subscriptionsMap;
    /**
     * Keyed by subscription id as a string; recordChange keeps the first previous state and the
     * latest state for each id.
     */
    public static Map<String, SubscriptionStatus> changedSubscriptions;
    /**
     * True while the competitions level is showing; both onCreate and navigateBack set it back to
     * true.
     */
    public static boolean atRoot = true;
    public static TextView breadCrumb;
    public SuscripcionesDb store = null;
    public FragmentManager fragmentManager;

    public FragmentListadoSuscripciones listFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        ListadoNotificaciones.initialized = false;
        // New maps and lists are created on every create, so changes recorded by an earlier
        // instance are not carried over.
        subscriptionsMap = new HashMap<String, SubscriptionStatus>();
        changedSubscriptions = new HashMap<String, SubscriptionStatus>();
        competitions = new ArrayList<Competition>();
        selectedCompetitions = new ArrayList<Competition>();
        appContext = this;
        activity = this;
        // Needs appContext assigned just above; setupActionBar also uses appContext for fonts, so
        // this order has to stay.
        preferences = PrefsHelper.getPrefs(appContext);
        setContentView(R.layout.activity_listado_suscripciones);
        setupActionBar();
        fragmentManager = getSupportFragmentManager();
        progressBar = (ProgressBar) findViewById(R.id.progressBarSuscripciones);
        // The progress style is applied only on API levels above 15.
        if (ApiLevelUtils.getApiLevel() > 15) {
            UiStyler.applyProgressStyle(activity, (ProgressBar) findViewById(R.id.progressBarSuscripciones));
        }
        // The progress bar stays visible only when the cached "Competiciones" data has expired and
        // the expired notice has not yet been shown.
        if (!CacheManager.isCompetitionExpired("Competiciones", appContext) ||
                FragmentListadoSuscripciones.expiredShown) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        listFragment = (FragmentListadoSuscripciones) fragmentManager.findFragmentById(R.id.fragmentoListadoSuscripciones);
        // The adapter starts at the competitions level, which matches the breadcrumb set in
        // setupActionBar.
        SuscripcionesAdapter.estaEnCompeticiones = true;
        atRoot = true;
    }


    /**
     * Configures the support action bar as an up-arrow bar with no title and a custom background,
     * and binds the breadcrumb TextView below it.
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setElevation(0.0F);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        UiStyler.setArrowLogo(actionBar);
        actionBar.setTitle(R.string.title_activity_listado_suscripciones);
        breadCrumb = (TextView) findViewById(R.id.textBreadCrumb);
        FontHelper.applyTypeface(breadCrumb, appContext, appContext.getString(R.string.fuente_normal));
        // Both resource titles are lowercased and joined as "a > b", so titles "Notifications" and
        // "Subscriptions" show as "notifications > subscriptions".
        breadCrumb.setText(getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + getString(R.string.title_activity_listado_suscripciones).toLowerCase());
        FontHelper.applyTypeface(breadCrumb, appContext, appContext.getString(R.string.fuente_textos_evento_notificaciones));
        actionBar.setBackgroundDrawable(android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));

    }

    /**
     * Linear scan that stops at the first competition whose name equals the given name; an empty
     * list returns false. For example, with names ["Liga", "Copa"], looking up "Copa" matches at
     * index 1 and returns true.
     */
    public static boolean containsCompetition(ArrayList<Competition> list, String name) {
        int n = list.size();
        boolean contains = false;

        for (int i = 0; i < n; i++) {
            if (list.get(i).getName().equals(name)) {
                contains = true;
                break;
            }
        }

        return contains;
    }

    /**
     * Requires the static menu to be set first, which onCreateOptionsMenu does before calling
     * this.
     */
    public void bindSaveItem() {
        saveItem = menu.findItem(R.id.guardar);
        preferences.getString(WebViewManager.userIdKey, "");

        // The item starts hidden; showSaveEnabled gives it its icon and turns it back on.
        hideMenuItem(saveItem);

        saveItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            URL url = null;

            @Override
            public boolean onMenuItemClick(MenuItem arg0) {
                ConnectivityManager connectivity = (ConnectivityManager) appContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
                // Saving goes ahead only if an active network exists and is both connected and
                // available; otherwise a toast is shown and the screen stays open.
                if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                    SuscripcionesUpdateTask updateTask = new SuscripcionesUpdateTask(appContext);
                    updateTask.execute(url);
                    // navigateBack runs right after execute, without waiting for the update task
                    // to finish.
                    navigateBack();
                } else
                    Toast.makeText(appContext, appContext.getString(R.string.sin_conexion_guardar_cambios), Toast.LENGTH_LONG).show();

                // Returning false leaves the click unconsumed, so onOptionsItemSelected also
                // receives it and returns false for this id.
                return false;
            }
        });
    }

    /**
     * The toggle acts on the group at SuscripcionesAdapter.ultimaPosicion, so that position must
     * point at the competition currently open.
     */
    public void bindMarkAllItem() {
        markAllItem = menu.findItem(R.id.marcarTodos);
        preferences.getString(WebViewManager.userIdKey, "");

        hideMenuItem(markAllItem);

        markAllItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
            URL url = null;

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                EventGroup group = SuscripcionesAdapter.competiciones.get(SuscripcionesAdapter.ultimaPosicion);
                // Group state 1 switches to 0 and the icon to unmarked; any other state switches
                // to 1 and the icon to marked. The group's own id is then recorded with its old
                // and new state.
                if (group.getState() == 1) {
                    showAllUnmarked();
                    applyState(0, group);
                    recordChange(String.valueOf(group.getId()), 1, 0);
                } else {
                    showAllMarked();
                    applyState(1, group);
                    recordChange(String.valueOf(group.getId()), 0, 1);
                }
                return false;
            }

            // Sets the group state and sets every item's following value to the same state, then
            // refreshes the shared list adapter.
            private void applyState(int state, EventGroup competicion) {
                competicion.setState(state);

                ArrayList<EquipoSuscripcion> items = competicion.getItems();

                for (int i = 0; i < items.size(); i++) {
                    EquipoSuscripcion item = items.get(i);
                    int prevState = item.getFollowing();
                    item.setFollowing(state);
                    // Only items whose value actually changes go to guardarSeleccion. For example,
                    // items following 1, 0, 1 marked to 1 send only the second item, as (0, 1).
                    if (prevState != state) {
                        SuscripcionesAdapter.guardarSeleccion(String.valueOf(item.getValue()), prevState, state);
                    }
                }

                FragmentListadoSuscripciones.listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The first call for an id stores both states; later calls update only the current state, so
     * the original previous state is kept. For example, calls for "7" as 0→1 and then 1→0 leave
     * previous 0 and state 0.
     */
    public static void recordChange(String id, int previousState, int currentState) {
        if (changedSubscriptions.containsKey(id))
            changedSubscriptions.get(id).setState(currentState);
        else
            changedSubscriptions.put(id, new SubscriptionStatus(previousState, currentState));
    }

    public void onStart() {
        super.onStart();
        AnalyticsTracker.trackScreen(this, "ListadoSuscripciones");
        AnalyticsTracker.activityStart(this);
        active = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    /**
     * If the notifications pager exists, it is moved back to its first page both when stopping and
     * when destroying.
     */
    public void onStop() {
        super.onStop();
        AnalyticsTracker.activityStop(this);
        if (ListadoNotificaciones.viewPager != null)
            ListadoNotificaciones.viewPager.setCurrentItem(0, true);
    }

    protected void onDestroy() {
        super.onDestroy();
        if (ListadoNotificaciones.viewPager != null)
            ListadoNotificaciones.viewPager.setCurrentItem(0, true);
    }

    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Inside a competition, this restores the root breadcrumb, title and flags, refreshes the list
     * and hides both menu items. At the root it clears active, stores followed competitions
     * between opening and closing store, and finishes.
     */
    public void navigateBack() {
        if (!SuscripcionesAdapter.estaEnCompeticiones) {
            breadCrumb.setText(getString(R.string.title_activity_listado_notificaciones).toLowerCase() + " > " + getString(R.string.title_activity_listado_suscripciones).toLowerCase());
            FontHelper.applyTypeface(breadCrumb, appContext, appContext.getString(R.string.fuente_textos_evento_notificaciones));
            actionBar.setTitle(appContext.getString(R.string.title_activity_listado_suscripciones));
            SuscripcionesAdapter.estaEnCompeticiones = true;
            atRoot = true;
            FragmentListadoSuscripciones.listAdapter.notifyDataSetChanged();
            hideMenuItem(saveItem);
            hideMenuItem(markAllItem);
        } else {
            active = false;
            store.abrirBaseDatos(appContext);
            saveCompetitions();
            store.cerrarBaseDatos(appContext);
            finish();
        }
    }

    /**
     * Reads nombreCompeticion and valueCompeticion from the competiciones table and passes each
     * row's value and name to SuscripcionesDb.seguirCompeticion.
     */
    private void saveCompetitions() {
        String[] columns = new String[]{"nombreCompeticion", "valueCompeticion"};
        Database db = new Database(appContext);
        Database.open();
        Cursor c = db.queryRows(columns, null, null, null, null, "nombreCompeticion", "competiciones");
        // Column indices are looked up once, before the loop, and reused for every row.
        int iName = c.getColumnIndex("nombreCompeticion");
        int iValue = c.getColumnIndex("valueCompeticion");

        while (c.moveToNext()) {
            String competition = c.getString(iName);
            SuscripcionesDb.seguirCompeticion(c.getInt(iValue), competition, appContext);
        }
        // The cursor is closed before the database it reads from is closed.
        c.close();
        Database.close();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves exactly like the back button.
                navigateBack();
                return true;
            default:
                return false;
        }
    }

    public boolean onCreateOptionsMenu(Menu m) {
        AppLog.log("MENU", "OnCreateOptions");
        getMenuInflater().inflate(R.menu.competiciones, m);
        // The menu must be stored before binding, because both bind methods look up their items
        // through the static menu.
        menu = m;
        bindSaveItem();
        bindMarkAllItem();
        return super.onCreateOptionsMenu(m);
    }

    public static void showAllMarked() {
        markAllItem.setIcon(R.drawable.todos_marcados);
        markAllItem.setEnabled(true);
    }

    public static void showAllUnmarked() {
        markAllItem.setIcon(R.drawable.todos_desmarcados);
        markAllItem.setEnabled(true);
    }

    /**
     * Hides an item by giving it an empty icon and disabling it, so it keeps its place in the
     * menu.
     */
    public static void hideMenuItem(MenuItem i) {
        i.setIcon(R.drawable.empty);
        i.setEnabled(false);
    }

    public static void showSaveEnabled() {
        saveItem.setIcon(R.drawable.guardar);
        saveItem.setEnabled(true);
    }
}
