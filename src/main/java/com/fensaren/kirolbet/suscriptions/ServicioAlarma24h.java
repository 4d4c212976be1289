/*
 * Started service that, on each start command, logs the run, calls
 * ServicioSuscripciones.launchTwentyFourHourAlarm and then stops itself.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

public class ServicioAlarma24h extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        runDailyCheck();
        stopSelf();
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    private void runDailyCheck() {
        AppLog.log("establecer", "ejecutarAlarma24h");
        ServicioSuscripciones.launchTwentyFourHourAlarm(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
    }
}
