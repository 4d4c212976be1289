/*
 * Handles a notification's cancel button: it reads the event id from the "idEvento" extra,
 * unsubscribes that channel through SubscriptionManager and removes the notification. The same
 * string is parsed as the notification id, so it must be numeric or parseInt throws.
 */
package com.fensaren.kirolbet.broadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fensaren.kirolbet.managers.SubscriptionManager;

/**
 * Receiver de los botones de anular la notificación (eliminar suscripción)
 */

public class NotificationButtonReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        String id = b.getString("idEvento");

        SubscriptionManager subscriptionManager = new SubscriptionManager(context);
        subscriptionManager.unsubscribeChannel(id, false, false);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(Integer.parseInt(id));
    }
}
