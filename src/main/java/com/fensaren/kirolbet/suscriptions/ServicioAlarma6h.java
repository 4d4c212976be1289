/*
 * Started service that sets SubscriptionLoader.listCleared, calls
 * ServicioSuscripciones.launchSixHourAlarm, starts a version check and stops itself after each
 * start command.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.VersionChecker;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

public class ServicioAlarma6h extends Service {
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ejecutarAlarma6h();
		this.stopSelf();
		return START_NOT_STICKY;
	}

	private void ejecutarAlarma6h() {
		AppLog.log("establecer", "ejecutarAlarma6h");
		// The flag is set before the alarm is launched.
		SubscriptionLoader.listCleared = true;
		
		ServicioSuscripciones.launchSixHourAlarm(ServicioAlarma6h.this);
		// Uses the "KJ_USER_PREFS" preferences in mode 0, which is Context.MODE_PRIVATE.
		new VersionChecker(ServicioAlarma6h.this, getSharedPreferences("KJ_USER_PREFS", 0), null).check();
	}

	@Override
	public void onCreate() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
