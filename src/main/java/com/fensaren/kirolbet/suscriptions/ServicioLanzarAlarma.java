/*
 * Started service that turns one alarm intent into a notification. It reads the event id and
 * notice text from the extras and builds a link as the linkLive string plus "/Evento/" and the id.
 * The boolean extra "aviso30" selects either the advance-notice title and icon or the match-start
 * title and icon. It then hands the values to SubscriptionNotifier and stops itself.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.database.SubscriptionTable;
import com.fensaren.kirolbet.main.AppLog;

public class ServicioLanzarAlarma extends Service {

    SubscriptionTable settings = null;
    AlarmManager alarm = null;
    String canal = "";
    String idEvento = "";
    String textoAMostrarEnElAviso = "";
    String link = "";
    int idImagenNotificacion = 0;
    String sumary = "";
    Intent in = null;
    String event = "";
    long eventTime = 0;
    String eventName = "";
    Context ctx;
    SubscriptionNotifier notifier;

    private String titulo;

    @Override
    public void onCreate() {
        AppLog.log("alarma", "onCreate");
        // The notifier is created once per service instance and reused for every start command
        // that instance receives.
        notifier = new SubscriptionNotifier();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            AppLog.log("alarma", "onStart");
            ctx = this;
            canal = intent.getStringExtra("canal");
            idEvento = intent.getStringExtra("idEvento");
            textoAMostrarEnElAviso = intent.getStringExtra("textoAMostrarEnElAviso");

            // For id "42" the link becomes the linkLive string followed by "/Evento/42".
            link = getString(R.string.linkLive) + "/Evento/" + idEvento;

            sumary = getString(R.string.aviso_previo_inicio_de_evento_sumary);
            eventName = intent.getStringExtra("nombreEvento");

            // When the "aviso30" extra is missing it counts as false, so the match-start title and
            // icon are used.
            if (intent.getBooleanExtra("aviso30", false)) {
                titulo = getString(R.string.aviso_notificacion);
                // Below API 21 the plain icon is used; from API 21 on, the white variant is used.
                if (Build.VERSION.SDK_INT < 21) {
                    idImagenNotificacion = R.drawable.aviso_incicio_min;
                } else {
                    idImagenNotificacion = R.drawable.aviso_incicio_min_white;
                }
            } else {
                titulo = getString(R.string.aviso_comienzo_partido);
                if (Build.VERSION.SDK_INT < 21) {
                    idImagenNotificacion = R.drawable.eve_fin;
                } else {
                    idImagenNotificacion = R.drawable.eve_fin_white;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifier.showNotification(ctx, textoAMostrarEnElAviso, link, titulo, idImagenNotificacion, sumary, idEvento);
        this.stopSelf();
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
