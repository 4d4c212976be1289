/*
 * Fetches event details for the competitions and teams in two subscription lists and turns them
 * into alarms, stored subscriptions and a grouped list for the events screen. doInBackground
 * splits each list into comma-joined names of enabled and disabled entries. It fetches events for
 * each non-empty group through fetchEvents and tags each result as on or off. onPostExecute then
 * schedules or cancels alarms for events still inside the three-hour window and hands every alert
 * to RefreshTask. RefreshTask saves them, closes the subscription table opened in doInBackground,
 * syncs channels and may rebuild the adapter's list. The static context and listCleared are shared
 * by every instance.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.Database;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.AlarmScheduler;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsHelper;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.http.RequestBuilder;
import com.fensaren.kirolbet.notification.EventItem;
import com.fensaren.kirolbet.notification.EventsFragment;
import com.fensaren.kirolbet.notification.NotificacionAdapter;
import com.fensaren.kirolbet.notification.NotificacionEvento;
import com.fensaren.kirolbet.notification.NotificationAlert;
import com.fensaren.kirolbet.notification.NotificationComparator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Being an AsyncTask, each instance can be executed only once, so every refresh needs a new
 * loader; the id strings and event lists are per-instance fields that start empty.
 */
public class SubscriptionLoader extends AsyncTask<ArrayList<Competition>, Integer, ArrayList<NotificationAlert>> {

    /**
     * Static, so every loader and its RefreshTask use the context passed to the most recently
     * constructed instance.
     */
    static Context context;

    private Map<String, SuscripcionInfo> eventMap;

    /**
     * Alerts built in doInBackground, flagged true for enabled and false for disabled
     * subscriptions, and returned as the task's result.
     */
    ArrayList<NotificationAlert> eventsToShow = null;

    /**
     * Titles of alerts whose alarms storeEvent scheduled (notifiedEvents) or cancelled
     * (unnotifiedEvents), later passed to syncChannels.
     */
    private ArrayList<String> notifiedEvents;
    private ArrayList<String> unnotifiedEvents;

    ArrayList<EventItem> storedEvents = null;

    ArrayList<EventItem> removedEvents = null;

    private Map<String, SuscripcionInfo> campaignResults;

    private Map<String, SuscripcionInfo> campaignRemoved;

    private Map<String, SuscripcionInfo> teamResults;

    private Map<String, SuscripcionInfo> teamRemoved;

    String campaignUrl = null;

    String teamUrl = null;

    String eventUrl = null;

    String notificationText = null;

    SubscriptionTable dbHelper = null;

    Intent intent = null;

    EventItem currentEvent = null;

    EventItem previousEvent = null;

    /**
     * Comma-joined names of enabled and disabled entries, rebuilt at the start of each list's pass
     * in doInBackground; fetchEvents also reads the team pair to decide when to clear the screen's
     * change lists.
     */
    String campaignIdsToAdd = "";

    String campaignIdsToRemove = "";

    String teamIdsToAdd = "";

    String teamIdsToRemove = "";

    ArrayList<EventItem> activeEvents = null;

    ArrayList<EventItem> finishedEvents = null;

    ArrayList<Competition> campaignSubscriptions = null;

    ArrayList<Competition> teamSubscriptions = null;

    ArrayList<String> addedEvents = null;
    private String serverUrl;
    private final boolean silentMode;
    private final boolean forceUpdate;

    /**
     * Set by fetchEvents once any request returns a response, whatever its status code.
     */
    boolean serverResponded = false;
    // Events stay relevant until three hours after their start time
    private long cacheWindowMillis = 3 * 60 * 60 * 1000;
    private ArrayList<NotificacionEvento> notificationEntries;
    private ArrayList<String> competitionValues;


    /**
     * Holds the constructor's ignoreSubscription flag; when set, already-subscribed events keep
     * their alarms and the events screen list is rebuilt after saving.
     */
    private boolean notifyEnabled;

    /**
     * Only initialises state; all network and database work starts when the task is executed.
     */
    public SubscriptionLoader(Context context, boolean ignoreSubscription, boolean silentMode, boolean forceUpdate) {
        eventMap = new HashMap<String, SuscripcionInfo>();
        notifiedEvents = new ArrayList<String>();
        unnotifiedEvents = new ArrayList<String>();

        this.context = context;
        PrefsHelper.getPrefs(this.context);
        this.notifyEnabled = ignoreSubscription;
        this.forceUpdate = forceUpdate;
        this.silentMode = silentMode;
    }


    /**
     * Expects args[0] to be the competition list and args[1] the team list, neither null. Runs off
     * the main thread and opens the subscription table, which stays open until RefreshTask closes
     * it.
     */
    @Override
    protected ArrayList<NotificationAlert> doInBackground(ArrayList<Competition>... args) {
        AppLog.debug("tiempo", "empieza background suscripciones");
        eventsToShow = new ArrayList<NotificationAlert>();

        removedEvents = new ArrayList<EventItem>();
        storedEvents = new ArrayList<EventItem>();

        activeEvents = new ArrayList<EventItem>();
        finishedEvents = new ArrayList<EventItem>();


        campaignSubscriptions = args[0];
        teamSubscriptions = args[1];
        AppLog.debug("SSP", "a suscribir campeonatos=>" + campaignSubscriptions);
        AppLog.debug("SSP", "a suscribir equipos=>" + teamSubscriptions);

        addedEvents = new ArrayList<String>();

        // The table opened here is left open so onPostExecute can call isSubscribed on it.
        if (dbHelper == null)
            dbHelper = SubscriptionTable.getInstance(context);

        AppLog.debug("DBServicio", "DBhelper => " + dbHelper);
        dbHelper.openDatabase();

        campaignIdsToRemove = "";
        campaignIdsToAdd = "";

        // Example: enabled A and B with disabled C give campaignIdsToAdd "A,B" and
        // campaignIdsToRemove "C"; the length check keeps a leading comma off the first name.
        for (Competition c : campaignSubscriptions)
            if (c.getEnabled()) {
                if (campaignIdsToAdd.length() > 0)
                    campaignIdsToAdd += "," + c.getName();
                else
                    campaignIdsToAdd = c.getName();
            } else if (campaignIdsToRemove.length() > 0)
                campaignIdsToRemove += "," + c.getName();
            else
                campaignIdsToRemove = c.getName();


        AppLog.debug("campeonatos", "campeonatos a suscribir =>" + campaignIdsToAdd);
        AppLog.debug("campeonatos", "campeonatos a desuscrtibir =>" + campaignIdsToRemove);

        // Enabled and disabled competitions are fetched independently, as the team block below
        // does for teams.
        if (!campaignIdsToAdd.equals("")) {
            campaignResults = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_una_competicion), campaignIdsToAdd, context);

            // fetchEvents never returns null, so a failed request simply adds no alerts.
            for (HashMap.Entry<String, SuscripcionInfo> entry : campaignResults.entrySet()) {
                SuscripcionInfo info = entry.getValue();
                eventMap.put(entry.getKey(), entry.getValue());
                eventsToShow.add(new NotificationAlert(info.getIdEvento(), info.getTitulo(), info.getHora(), info.getIdCompeticion(), true));
            }
        }
        if (!campaignIdsToRemove.equals("")) {
            campaignRemoved = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_una_competicion), campaignIdsToRemove, context);
            eventMap.putAll(campaignRemoved);

            for (HashMap.Entry<String, SuscripcionInfo> entry : campaignRemoved.entrySet()) {
                SuscripcionInfo info = entry.getValue();
                eventMap.put(entry.getKey(), entry.getValue());
                // Events of disabled competitions are still fetched so their alerts carry false,
                // which later cancels their alarms.
                eventsToShow.add(new NotificationAlert(info.getIdEvento(), info.getTitulo(), info.getHora(), info.getIdCompeticion(), false));
            }
        }


        AppLog.debug("equipos", "Comienza el subprograma de equipos");
        // Reset before the loop; while the competition fetches run these are still empty, which
        // keeps fetchEvents from clearing the change lists before the team pass when teams exist.
        teamIdsToAdd = "";
        teamIdsToRemove = "";
        for (Competition team : teamSubscriptions)
            if (team.getEnabled()) {
                if (teamIdsToAdd.length() > 0)
                    teamIdsToAdd += "," + team.getName();
                else
                    teamIdsToAdd = team.getName();
            } else if (teamIdsToRemove.length() > 0)
                teamIdsToRemove += "," + team.getName();
            else
                teamIdsToRemove = team.getName();


        AppLog.debug("campeonatos", "equipos a suscribir =>" + teamIdsToAdd);
        AppLog.debug("campeonatos", "equipos a desuscrtibir =>" + teamIdsToRemove);

        if (!teamIdsToAdd.equals("")) {
            AppLog.debug("equipos", "Comienza la descarga de equipos");
            teamResults = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_un_equipo), teamIdsToAdd, context);

            eventMap.putAll(teamResults);

            for (HashMap.Entry<String, SuscripcionInfo> entry : teamResults.entrySet()) {
                SuscripcionInfo info = entry.getValue();
                eventMap.put(entry.getKey(), entry.getValue());
                eventsToShow.add(new NotificationAlert(info.getIdEvento(), info.getTitulo(), info.getHora(), info.getIdCompeticion(), true));
            }
        }

        if (!teamIdsToRemove.equals("")) {
            teamRemoved = fetchEvents(context.getString(R.string.link_obtener_info_eventos_de_un_equipo), teamIdsToRemove, context);
            eventMap.putAll(teamRemoved);

            for (HashMap.Entry<String, SuscripcionInfo> entry : teamRemoved.entrySet()) {
                SuscripcionInfo info = entry.getValue();
                eventMap.put(entry.getKey(), entry.getValue());
                eventsToShow.add(new NotificationAlert(info.getIdEvento(), info.getTitulo(), info.getHora(), info.getIdCompeticion(), false));
            }

        }

        AppLog.debug("equipos", "finaliza el subprograma de equipos");
        return eventsToShow;
    }


    /**
     * Runs on the main thread with alerts in enabled-competition, disabled-competition,
     * enabled-team, disabled-team order, each group in its map's iteration order.
     */
    @Override
    protected void onPostExecute(ArrayList<NotificationAlert> result) {


        for (int i = 0; i < result.size(); i++)
            AppLog.debug("campeonatos", "eventos para el servidor=> " + result.get(i).getUrl());


        Iterator<NotificationAlert> iter = result.iterator();

        ArrayList<CompeticionInfo> pendingEvents = new ArrayList<>();
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        while (iter.hasNext()) {
            int currentStatus;
            NotificationAlert entry = iter.next();
            // The alert flag becomes the status stored with the event: 1 for enabled, 0 for
            // disabled.
            currentStatus = entry.isFlag() ? 1 : 0;
            // The getters are read as event id, description, start time and competition id, in
            // that order, for storage and the window check.
            String eventId = entry.getTitle();
            String description = entry.getUrl();
            long startTime = entry.getTimestamp();
            // Example: a start of 18:00 gives an end of 21:00; at 20:59 the alert is handled, at
            // 21:01 it is skipped.
            long endTime = startTime + cacheWindowMillis;
            String competitionId = entry.getText();

            AppLog.debug("parseNoti", "Evento => " + entry.getTitle());
            AppLog.debug("parseNoti", "Status => " + currentStatus);


            // Every alert is queued for persistence, including those skipped below for a null event
            // id or a passed window. Only the remaining ones get alarms scheduled or cancelled.
            pendingEvents.add(new CompeticionInfo(eventId, description, startTime, competitionId, currentStatus));

            if (eventId == null)
                continue;

            if (endTime < nowMillis)
                continue;

            // When notifyEnabled is set, event ids already in the subscription table are left alone.
            // Otherwise every alert is stored.
            if (notifyEnabled) {
                if (!dbHelper.isSubscribed(eventId))
                    storeEvent(entry, currentStatus);
            } else storeEvent(entry, currentStatus);
        }

        AppLog.debug("suscriptionHg", "SSPush reseteada caducidad");
        // Written after every run, even when all requests failed, so whatever reads this key sees
        // it reset to 0.
        CacheManager.saveTimestamp("caducidadSubscriptionHg", 0L, context);

        // Saving runs off the main thread; the subscription table stays open until that task
        // closes it.
        new SubscriptionLoader.RefreshTask(pendingEvents).execute();

    }

    /**
     * Inner, non-static class, so it reads the loader's dbHelper, notifyEnabled, silentMode,
     * forceUpdate and both alarm lists directly.
     */
    class RefreshTask extends AsyncTask<Void, Void, String[]> {
        private ArrayList<CompeticionInfo> pendingEvents;

        public RefreshTask(ArrayList<CompeticionInfo> pendingEvents) {
            this.pendingEvents = pendingEvents;
        }

        protected String[] doInBackground(Void... params) {
            AppLog.debug("Refresco", "Coger de BD");
            SubscriptionManager m = new SubscriptionManager(context);
            // Saves every queued alert, including those skipped for a passed window; closing the
            // table must follow both this save and the isSubscribed checks.
            m.saveAllSubscriptions(pendingEvents, notifyEnabled);
            dbHelper.closeDatabase();
            return null;
        }

        protected void onPostExecute(final String[] result) {
            SubscriptionManager sub = new SubscriptionManager(context);
            // Runs after the save, with the titles storeEvent collected for scheduled and
            // cancelled alarms.
            sub.syncChannels(notifiedEvents, unnotifiedEvents, silentMode, forceUpdate);

            // The list is rebuilt only when the events screen has an adapter and notifyEnabled is
            // set; buildNotificationList reads both databases on this thread.
            if (EventsFragment.adapter != null) {
                if (notifyEnabled) {
                    NotificacionAdapter.eventos = buildNotificationList();
                    EventsFragment.adapter.notifyDataSetChanged();
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Builds the events screen list: a header row (type 1) per known competition followed by its
     * events (type 0), then an others section for events of unknown competitions. Only active
     * subscriptions whose start plus three hours has not passed are listed.
     */
    private ArrayList<NotificacionEvento> buildNotificationList() {
        Database bd;
        if (dbHelper == null) {
            dbHelper = SubscriptionTable.getInstance(context);
        }

        ArrayList<NotificacionEvento> listNotifications = new ArrayList<>();

        notificationEntries = new ArrayList<>();
        dbHelper.openDatabase();

        // Reopened because RefreshTask closed the table, and closed again as soon as the
        // subscriptions are read.
        Vector<EventItem> vNotification = dbHelper.getSubscriptions();
        dbHelper.closeDatabase();

        long nowMillis = Calendar.getInstance().getTimeInMillis();

        for (EventItem e : vNotification) {
            long startTime = e.getStartTime();
            long endTime = startTime + cacheWindowMillis;
            AppLog.debug("Refresco", "--------------------------------------------");
            AppLog.debug("Refresco", "evento => " + e.getName());
            AppLog.debug("Refresco", "status => " + e.isActive());
            AppLog.debug("Refresco", "horaInicio => " + e.getStartTime());
            // Example: an active event that started at 18:00 is listed until 21:00; an inactive
            // one never is.
            if (e.isActive() && endTime >= nowMillis) {
                AppLog.debug("listadoNotif", "mostrarEvento => " + e.getName());
                NotificacionEvento item = new NotificacionEvento();
                item.setTitulo(e.getName());
                Calendar timeCal = Calendar.getInstance();
                timeCal.setTimeInMillis(startTime);
                item.setNombreEvento(e.getCompetitionId());
                item.setFecha(timeCal);
                item.setSlug(e.getUrl());
                item.setExtra("");
                item.setTipo(0);
                listNotifications.add(item);

                // Both lists hold the same items; notificationEntries is kept in a field so
                // appendOtherCompetitions can read it.
                notificationEntries.add(item);
            }

        }


        // Sorting before grouping keeps each competition's events in comparator order inside its
        // section.
        Collections.sort(listNotifications, new NotificationComparator());

        Collections.sort(notificationEntries, new NotificationComparator());

        bd = new Database(context);
        competitionValues = new ArrayList<>();

        Database.open();
        Cursor cursor = bd.query("valueCompeticion", "competiciones", Database.competitionColumns);
        int columnId = cursor.getColumnIndex("valueCompeticion");
        int columnName = cursor.getColumnIndex("nombreCompeticion");
        @SuppressWarnings("unused")
        int columnStats = cursor.getColumnIndex("estadisticasCompeticion");
        @SuppressWarnings("unused")
        int columnFollow = cursor.getColumnIndex("siguiendoCompeticion");
        ArrayList<NotificacionEvento> listNotificationsByCompetition = new ArrayList<NotificacionEvento>();

        // Sections follow the cursor's row order. A header is added only before the first matching
        // event, so competitions with no listed events get no header.
        while (cursor.moveToNext()) {
            String competitionName = cursor.getString(columnName);
            String competitionId = cursor.getString(columnId);
            // Every competition id is recorded so appendOtherCompetitions can tell which events
            // matched no row.
            competitionValues.add(competitionId);

            boolean showPartition = true;
            for (int i = 0; i < listNotifications.size(); i++) {
                if (listNotifications.get(i).getNombreEvento().equals(competitionId)) {
                    if (showPartition) {
                        NotificacionEvento item = new NotificacionEvento();
                        item.setTitulo(competitionName);
                        item.setTipo(1);
                        item.setNombreEvento(competitionId);
                        listNotificationsByCompetition.add(item);
                        showPartition = false;
                    }
                    listNotificationsByCompetition.add(listNotifications.get(i));

                }
            }
        }

        // Must run after the loop, once competitionValues holds every row.
        appendOtherCompetitions(listNotificationsByCompetition);

        cursor.close();
        Database.close();
        return listNotificationsByCompetition;
    }

    /**
     * Adds one header titled by othersLabel with id "99999", then each event whose competition id
     * matched no row, in sorted order; no header is added if every event matched.
     */
    private void appendOtherCompetitions(ArrayList<NotificacionEvento> listNotificationsByCompetition) {
        boolean showPartition;
        showPartition = true;

        for (int i = 0; i < notificationEntries.size(); i++) {
            NotificacionEvento item = notificationEntries.get(i);
            if (competitionValues.contains(item.getNombreEvento())) continue;
            if (showPartition) {
                NotificacionEvento categoryItem = new NotificacionEvento();
                categoryItem.setTitulo(othersLabel());
                categoryItem.setTipo(1);
                categoryItem.setNombreEvento("99999");
                listNotificationsByCompetition.add(categoryItem);
                showPartition = false;
            }
            listNotificationsByCompetition.add(item);
        }
    }

    /**
     * Example: a value of "MORE ITEMS" gives "More items". The string must be non-empty, or
     * substring(0, 1) throws.
     */
    private String othersLabel() {
        String others = context.getString(R.string.lateral_otros);
        return others.toLowerCase().substring(0, 1).toUpperCase() + others.toLowerCase().substring(1);
    }

    /**
     * Status 1 schedules the alert's alarms and records its title as notified; any other status
     * cancels them and records it as unnotified.
     */
    private void storeEvent(NotificationAlert entry, int currentStatus) {
        if (currentStatus == 1) {
            AlarmScheduler.scheduleAlarms(entry, context);
            notifiedEvents.add(entry.getTitle());
        } else {
            AlarmScheduler.cancelAlarms(entry, context);
            unnotifiedEvents.add(entry.getTitle());
        }


    }

    /**
     * Returns events keyed by IdEvento, never null: empty when the request fails, the status is
     * not 200, or the body is empty or not a JSON array. A repeated IdEvento keeps the last
     * object.
     */
    private Map<String, SuscripcionInfo> fetchEvents(String url, String ids, Context context) {
        Map<String, String> headerParams = new HashMap<String, String>();
        Map<String, SuscripcionInfo> result = new HashMap<String, SuscripcionInfo>();
        Map<String, String> listParams = null;
        // The host is reread from preferences on every call.
        serverUrl = PrefsHelper.getHost(context);
        try {
            HttpResponse response = null;

            // Competition lookups send the ids in the path; team lookups post them
            if (url.equals(this.context.getString(R.string.link_obtener_info_eventos_de_una_competicion))) {
                // The ids are appended straight after the path, e.g. "A,B" for two competitions.
                response = RequestBuilder.send(serverUrl + "/" + url + ids, headerParams, "GET", listParams, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context), this.context);
            } else {
                listParams = new HashMap<>();
                // The whole comma-joined string goes in a single id parameter.
                listParams.put("id", ids);

                AppLog.debug("prod", "Lista Eventos: " + ids);

                response = RequestBuilder.send(serverUrl + "/" + url, headerParams, "POST", listParams, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), RequestBuilder.ContentType.JSON, LocaleManager.getSavedLanguage(context), this.context);
            }

            if (response != null) {
                int status = response.getStatusLine().getStatusCode();
                AppLog.debug("competi", "Status: " + status);
                InputStream inputStream = response.getEntity().getContent();
                AppLog.debug("equipos", "Content: " + inputStream);
                // Only 200 responses are parsed, but any response still clears pending changes
                // below.
                if (status == HttpStatus.SC_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder sb = new StringBuilder();

                    String line;
                    // Lines are joined without separators, which JSON parsing tolerates.
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        AppLog.debug("equipos", "InputStream" + line);
                    }
                    JSONArray jsonArray = null;

                    if (sb.length() > 0) {
                        // A parse failure leaves jsonArray null, so the call returns an empty map
                        // yet still counts as a response.
                        try {
                            AppLog.debug("prod", "RESPONSE length => " + sb.length());
                            jsonArray = new JSONArray(sb.toString());
                            AppLog.debug("equipos", "Json => " + jsonArray);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (jsonArray != null) {
                            int json_size = jsonArray.length();
                            for (int i = 0; i < json_size; i++) {
                                JSONObject obj = (JSONObject) jsonArray.get(i);
                                // Each object needs all seven keys; a missing one throws
                                // JSONException, caught below, which keeps the events read so far
                                // but skips clearing pending changes and setting serverResponded.
                                String eventId = obj.getString("IdEvento");
                                SuscripcionInfo entry = new SuscripcionInfo(
                                        eventId,
                                        obj.getString("IdCompeticion"),
                                        obj.getString("IdEquipoCasa"),
                                        obj.getString("IdEquipoVisitante"),
                                        obj.getString("Status"),
                                        obj.getString("FechaHoraInicio"),
                                        obj.getString("DescEvento")
                                );
                                result.put(eventId, entry);
                            }
                        }
                    }
                }
                // Reached for any non-null response, whether or not it was 200.
                PendingChanges.clearPendingChanges(this.context);
                // The screen's change lists are cleared once, after the team changes have been read too
                // (or there are none), so changes saved together all go and a later save does not resend
                // them. SuscripcionesUpdateTask resets listCleared when it hands a new batch on.
                if (!listCleared && (teamSubscriptions.isEmpty() || !(teamIdsToAdd + teamIdsToRemove).isEmpty()))
                    if (ListadoSuscripciones.competitions != null) {
                        ListadoSuscripciones.competitions.clear();
                        ListadoSuscripciones.selectedCompetitions.clear();
                        listCleared = true;
                    }
                serverResponded = true;
            }
        } catch (HttpException e) {
            // Each caught exception is only logged; the caller gets whatever was parsed before it.
            AppLog.debug("prod", "HettpException=> " + e);
            e.printStackTrace();
        } catch (IllegalStateException e) {
            AppLog.debug("prod", "IllegalStateException=> " + e);
            e.printStackTrace();
        } catch (IOException e) {
            AppLog.debug("prod", "IOException=> " + e);
            e.printStackTrace();
        } catch (JSONException e) {
            AppLog.debug("prod", "JSONException=> " + e);
            e.printStackTrace();
        }
        AppLog.debug("mapInfo", "numEventos retornados peticion => " + result.size());

        return result;
    }

    /**
     * Forwards to reportProgress, whose body is empty here, so progress updates have no effect
     * unless a subclass overrides it.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    protected void reportProgress(Integer... values) {

    }

    /**
     * Static, so once one loader clears the lists, later loaders skip the clearing until it is
     * reset.
     */
    public static boolean listCleared = false;

}
