/*
 * Receives Firebase Cloud Messaging messages and shows each one as a system notification. A
 * message with a notification payload is parsed from the RemoteMessage; a data-only message is
 * parsed from its key/value map. Both paths yield a NotificationData that NotificationHelper
 * displays with an icon chosen by type. A new token is handed to GcmRegistrationIntentService for
 * registration.
 */
package com.fensaren.kirolbet.notification;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.managers.NotificationHelper;

public class FcmNotificationListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        AppLog.debug("NotificationService", "From: " + from);

        // Send Notification to the user
        AppLog.debug("NotificationService", "Message data payload: " + message.getData());
        AppLog.debug("NotificationService", "Message data payload: " + message.getData().getClass().toString());

        NotificationData notificationData = null;
        // Messages that carry a notification block go to fromRemoteMessage; data-only messages
        // have only getData, so they take the map parser.
        if(message.getNotification() != null){
            notificationData = NotificationFactory.fromRemoteMessage(message);
        }else{
            notificationData = NotificationFactory.fromDataMap(message.getData());
        }

        NotificationHelper nh = new NotificationHelper(this.getApplication().getBaseContext());
        // The icon resource depends only on the notification type, so two messages of the same
        // type share an icon.
        final int icono = NotificationFactory.getNotificationIcon(notificationData.getNotificationType());
        nh.showNotification(notificationData.getTitle(), notificationData.getNotificationTexts(), notificationData.getCurrentMarker(), notificationData.getUrl(), icono, notificationData.getEventId(), this, notificationData.isInitial(), notificationData.isNewFormat());
    }

    @Override
    public void onNewToken(String s){
        AppLog.debug("NotificationService", "Refreshed token: " + s);

        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        // GcmRegistrationIntentService reads the token from this "token" extra; the key must match
        // on both sides.
        intent.putExtra("token", s);
        startService(intent);
    }
}
