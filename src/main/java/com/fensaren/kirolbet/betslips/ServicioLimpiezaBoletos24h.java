/*
 * Runs the daily betslip clean-up as a short-lived started service. onCreate re-arms the alarm,
 * and onStartCommand launches BoletosCleanupTask and stops the service at once. The static
 * scheduler can also be called from elsewhere to arm the alarm without starting the service.
 */
package com.fensaren.kirolbet.betslips;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.BoletosCleanupTask;

/**
 * Daily betslip clean-up. Each start (the daily alarm, or ReceptorArranque at boot) runs
 * BoletosCleanupTask: stored betslips past their keep time are deleted and the rest are asked
 * again from the server. Creating the service also sets the daily alarm again, so it survives a
 * reboot.
 */
public class ServicioLimpiezaBoletos24h extends Service {

	/**
	 * Request code of the alarm's PendingIntent; setting the alarm again replaces the previous
	 * one instead of adding a second.
	 */
	private static final int requestCode = 240024;

	@Override
	public void onCreate() {
		// Because stopSelf ends the service after each run, every alarm creates it again. Each run
		// therefore pushes the next alarm to a day after itself.
		establecerLimpiezaCada24Horas(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.log("boletos", "ejecutarLimpiezaBoletos24h");
		// The task's onPostExecute deletes the expired betslips and queries the rest; the
		// application context stays valid after the service stops.
		new BoletosCleanupTask(getApplicationContext(), true).execute();
		// The service stops right after handing the work to the task, which keeps running on its
		// own. START_NOT_STICKY means a killed process does not bring the service back until the
		// next alarm or explicit start.
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets a repeating alarm that starts this service once a day, the first time 24 h from now.
	 */
	public static void establecerLimpiezaCada24Horas(Context context) {
		AppLog.debug("establecer", "establecer limpieza boletos 24h");

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent limpieza = new Intent(context, ServicioLimpiezaBoletos24h.class);

		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, limpieza,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Inexact repeating lets the system batch wake-ups, so runs may drift from exact 24-hour
		// spacing. RTC_WAKEUP wakes the device once the wall-clock time has passed.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
				AlarmManager.INTERVAL_DAY, pendingIntent);
	}
}
