/*
 * Schedules and cancels the device alarms tied to a NotificationAlert, but only when the
 * alarmasEnCliente string resource is "1". Each alert can own two alarms, one thirty minutes
 * before its timestamp and one at it. Both are PendingIntents for ServicioLanzarAlarma built by
 * buildAlarmIntent. cancelAlarms rebuilds the same two PendingIntents to match what scheduleAlarms
 * set.
 */
package com.fensaren.kirolbet.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.notification.NotificationAlert;
import com.fensaren.kirolbet.suscriptions.ServicioLanzarAlarma;

import java.util.Calendar;

public class AlarmScheduler {

	/**
	 * Thirty minutes in milliseconds, 1,800,000.
	 */
	static int thirtyMinutesMs = 1000 * 60 * 30;
	static int maxDelayMs = 1000 * 60 * 15000;

	//**************************************************

	public static void scheduleAlarms(NotificationAlert notification, Context context) {


		String config_alarmasEnCliente = context.getString(R.string.alarmasEnCliente);

		if ( config_alarmasEnCliente.equals("1") ) {

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			long calendarTime = notification.getTimestamp();
			long calendarTime30 = calendarTime - thirtyMinutesMs;
			long realTime = System.currentTimeMillis();

			// Nothing is set for a timestamp already past. For an event 20 minutes away,
			// calendarTime30 is already past, so only the alarm at the event time is set; an event
			// 45 minutes away gets both.
			if (calendarTime > realTime) {

				if (calendarTime30 > realTime) {

					AppLog.log("ALARMA", "alarma cliente activada");

					PendingIntent pendingIntent = AlarmScheduler.buildAlarmIntent(context, notification, true);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(calendarTime30);
					// RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}

				AppLog.log("ALARMA", "alarma cliente activada +30");

				PendingIntent pendingIntent = AlarmScheduler.buildAlarmIntent(context, notification, false);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(calendarTime);
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
			}
		}
	}

	//**************************************************

	public static void cancelAlarms(NotificationAlert notification, Context context) {

		String config_alarmasEnCliente = context.getString(R.string.alarmasEnCliente);

		// Usamos alarmas
		if ( config_alarmasEnCliente.equals("1") ) {

			AppLog.log("ALARMA", "eliminar alarmas cliente");

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// A PendingIntent matches on request code and intent, not on extras, so these rebuilt
			// ones find the alarms set earlier for the same title.
			alarmManager.cancel(AlarmScheduler.buildAlarmIntent(context, notification, true));
			alarmManager.cancel(AlarmScheduler.buildAlarmIntent(context, notification, false));
		}
	}

	//**************************************************

	/*
	* Creo el PendingIntent que lanzará el servicio cuando salte la alarma
	* */
	public static PendingIntent buildAlarmIntent(Context context, NotificationAlert notification, Boolean aviso30) {

		String nombreEvento 	= notification.getTitle();
		String textoEvento		= notification.getUrl();
		String idEvento			= nombreEvento;
		int diaInicioEvento		= 0;

		String url;
		int idUnico;
		String idUnicoDevolver = nombreEvento;
		String config_linkSport = context.getString(R.string.linkSport);
		String config_linkLIVE = context.getString(R.string.linkLive);

		if (aviso30) {
			url = config_linkSport + "/Evento/" + nombreEvento;
			// The title must parse as an int, or this throws NumberFormatException. The request
			// code keeps the two alarms apart: title "123" gives 1230000 for the early alarm and
			// 123 for the one at event time.
			idUnico = Integer.parseInt(notification.getTitle()) * 10000;	// Evento clasico
		}
		else {
			url = config_linkLIVE + "/Evento/" + nombreEvento;
			idUnico = Integer.parseInt(notification.getTitle());			// Evento LIVE
		}

		Intent intent = new Intent(context, ServicioLanzarAlarma.class);
		intent.putExtra("canal", idUnicoDevolver);
		intent.putExtra("idEvento", idEvento);
		intent.putExtra("diaInicioEvento", diaInicioEvento);
		intent.putExtra("nombreEvento", textoEvento);
		intent.putExtra("textoAMostrarEnElAviso", textoEvento);
		intent.putExtra("urlEvento", url);
		intent.putExtra("aviso30", aviso30);

		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
		// intent and replaces its extras, so scheduling twice updates rather than duplicates.
		return PendingIntent.getService( context, idUnico, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
