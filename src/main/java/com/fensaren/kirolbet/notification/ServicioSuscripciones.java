/*
 * Long-running service that, in onCreate, sets up the subscription databases and schedules two
 * repeating inexact wake-up alarms: one starts ServicioAlarma6h for subscriptions and one starts
 * ServicioAlarma24h for competitions, each period read from a string resource. The static methods
 * launchSixHourAlarm and launchTwentyFourHourAlarm hold the work those alarm services trigger:
 * deleting expired notifications and refreshing subscriptions, or reloading competitions when
 * online. Static fields hold the context, resources and database helpers for code outside the
 * service. START_STICKY asks Android to recreate it after it is killed.
 */
package com.fensaren.kirolbet.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.CompetitionsLoader;
import com.fensaren.kirolbet.managers.NetworkHelper;
import com.fensaren.kirolbet.managers.NotificationStore;
import com.fensaren.kirolbet.suscriptions.ServicioAlarma24h;
import com.fensaren.kirolbet.suscriptions.ServicioAlarma6h;
import com.fensaren.kirolbet.suscriptions.SuscripcionesDb;
import com.fensaren.kirolbet.suscriptions.SuscripcionesManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

public class ServicioSuscripciones extends Service
{

    // Application context
    public static Context appContext;
    // Application resources
    public static Resources resources;

    /**
     * Kept as the raw resource text; it is not parsed to a number here.
     */
    static String connectionRetries = "";

    /**
     * Replaced with a new empty map on every onCreate, so earlier contents are lost.
     */
    static Map<String, Object> sharedMap;

    public static boolean running;
    public static boolean active = true;

    private static SubscriptionTable subscriptionTable;

    private static SuscripcionesDb suscripcionesDb;

    public static ScheduledFuture scheduledTask;

    /**
     * LocalBinder hands in-process clients this service instance directly; it works only within
     * the same process.
     */
    private final IBinder binder = new LocalBinder();

    Intent lastIntent = null;

    /**
     * Both alarms share this request code but target different service classes, so Android keeps
     * them as two separate PendingIntents.
     */
    int requestCode = 999999;

    double offset = 0d;

    @Override
    public void onCreate()
    {
        AppLog.debug("establecer", "crearServicioSuscripciones");
        connectionRetries = getString(R.string.numeroDeReintentosDeConexionWebSync);

        appContext = this;

        // The database getInstance methods take an Object array, so the context is wrapped in one.
        Object[] contexts = {appContext};

        sharedMap = new HashMap<String, Object>();

        // The database helpers are static, so they are built once per process and reused by later
        // onCreate calls.
        if (subscriptionTable == null)
        {
            subscriptionTable = SubscriptionTable.getInstance(contexts);
        }

        resources = getResources();

        if (suscripcionesDb == null)
        {
            suscripcionesDb = SuscripcionesDb.getInstance(contexts);
        }

        // Runs on every onCreate; FLAG_UPDATE_CURRENT yields the same PendingIntent each time, and
        // AlarmManager replaces the existing alarm instead of adding another.
        scheduleSubscriptionAlarm();
        scheduleCompetitionAlarm();
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return binder;
    }

    public class LocalBinder extends Binder
    {

        public ServicioSuscripciones getService()
        {
            return ServicioSuscripciones.this;
        }
    }

    /**
     * Programa la alarma de las suscripciones
     */
    public void scheduleSubscriptionAlarm()
    {
        AppLog.debug("establecer", "establecer alarma");

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarms = new Intent(appContext, ServicioAlarma6h.class);

        //Using FLAG_UPDATE_CURRENT to make
        //sure that the intent received is updated on every alarm.
        PendingIntent pendingIntent = PendingIntent.getService(appContext, requestCode, alarms,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();

        long timeOffset = calendar.getTimeInMillis();

        // The first alarm fires one period after now, then repeats at that period; with a resource
        // of "3600000" it would first fire about an hour from now and then roughly hourly, with
        // inexact timing. A non-numeric resource throws NumberFormatException.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeOffset + Long.parseLong(getString(R.string.tiempoAlarmaConsultarSuscripcionesMiliseconds)),
                Long.parseLong(getString(R.string.tiempoAlarmaConsultarSuscripcionesMiliseconds)), pendingIntent);
    }

    /**
     * Programa la alarma de las competiciones
     */
    public void scheduleCompetitionAlarm()
    {
        AppLog.debug("establecer", "establecer alarma competiciones");

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarms = new Intent(appContext, ServicioAlarma24h.class);

        //Using FLAG_UPDATE_CURRENT to make
        //sure that the intent received is updated on every alarm.
        PendingIntent pendingIntent = PendingIntent.getService(appContext, requestCode, alarms,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.getTimeInMillis();

        long timeOffset = calendar.getTimeInMillis();

        // Same scheme as the subscription alarm, with its own period resource.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, timeOffset + Long.parseLong(getString(R.string.tiempoAlarmaDescargarCompeticionesMiliseconds)),
                Long.parseLong(getString(R.string.tiempoAlarmaDescargarCompeticionesMiliseconds)), pendingIntent);
    }

    /**
     * Lanza las tareas de la alarma de 6h en el context dado
     */
    public static void launchSixHourAlarm(Context context)
    {
        AppLog.debug("establecer", "lanzar alarma 6h");

        NotificationStore notificationStore = new NotificationStore(context);
        // Expired notifications are removed before subscriptions are refreshed.
        notificationStore.deleteExpired();

        SuscripcionesManager.iniciar(context, true, false, false);
    }

    /**
     * Lanza las tareas de la alarma de 24h en el context dado
     */
    public static void launchTwentyFourHourAlarm(Context context)
    {
        AppLog.debug("establecer", "lanzar alarma 24h");

        // check if we have a connection
        NetworkInfo ni = NetworkHelper.getActiveNetworkInfo(context);

        // With no active, connected and available network nothing is done, and the competitions
        // wait for the next alarm.
        if (ni != null && ni.isConnected() && ni.isAvailable())
        {
            // launch competitions loader
            new CompetitionsLoader(context, true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /*
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY makes Android restart the service after killing it, possibly with a null
        // intent; the intent is ignored here, since the setup happens in onCreate.
        return Service.START_STICKY;
    }

}
