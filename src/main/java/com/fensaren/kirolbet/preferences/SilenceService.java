/*
 * Ends a timed silence period. Started by the alarm that the notification settings screen sets, it
 * writes the first value of the silence options array back under the silence key and stops itself.
 * onBind returns null so it cannot be bound, and START_NOT_STICKY keeps the system from restarting
 * it if it is killed.
 */
package com.fensaren.kirolbet.preferences;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.fensaren.kirolbet.R;

public class SilenceService extends Service {
	
	String defaultValue="", currentValue="", silenceKey="";
	String[] silenceValues=null;
	
	@Override
	public void onCreate() {
		this.silenceKey=getString(R.string.clave_silenciar_notificacion);
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		this.silenceValues=this.getResources().getStringArray(R.array.silenciar_notificaciones_menu_values);
		// Element 0 of the values array is written back as the reset value; commit writes
		// synchronously, so the value is stored before stopSelf.
		editor.putString(silenceKey, silenceValues[0]);
		editor.commit();
		stopSelf();
		return START_NOT_STICKY;
		}
}
