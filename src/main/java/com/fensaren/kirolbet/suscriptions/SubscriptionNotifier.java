/*
 * Posts one notification per event that opens the Welcome activity with the event's URL, id and
 * text as extras. The event id, which must parse as an int, is both the PendingIntent request code
 * and the notification id, so posting the same event again replaces its earlier notification.
 * createBuilder sets the shared fields and channel, then showNotification swaps in an inbox style.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.main.AppLog;
import com.fensaren.kirolbet.welcome.Welcome;

import java.util.ArrayList;
import java.util.Calendar;

public class SubscriptionNotifier {
    SharedPreferences preferences = null;
    String channelTitle = "";
    String contentText = "";
    String subText = "";
    int notificationCount = 0;
    private boolean vibrationEnabled = true;
    private boolean soundEnabled = true;
    private NotificationCompat.Builder builder = null;
    String[] extraKeys = null;
    String lastEventId = "";
    long timeoutMillis = 3 * 60 * 60;
    private ArrayList<String> shownEvents = new ArrayList<>();


    public void showNotification(Context context, String text, String url, String title, int imageResource, String subText, String idEvento) {

        Bitmap remote_picture = null;
        remote_picture = BitmapFactory.decodeResource(context.getResources(), imageResource);
        long when = Calendar.getInstance().getTimeInMillis();

        Intent notificationIntent = new Intent(context, Welcome.class).putExtra("urlParse", url).putExtra("idEvento", idEvento).putExtra("comentario", text);
        notificationIntent.putExtra("urlEventoLive", url);
        // The timestamp data URI makes each intent differ for PendingIntent matching, so an older
        // pending intent with the same request code is not reused.
        notificationIntent.setData(Uri.parse("content://" + when));

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent intent = PendingIntent.getActivity(context, Integer.parseInt(idEvento), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(context.NOTIFICATION_SERVICE);
        builder = createBuilder(context, when, text, title, R.drawable.notificacion_superior, remote_picture, intent, soundEnabled, vibrationEnabled, false);
        // This inbox style replaces the big-text style set in createBuilder, since a builder keeps
        // only the last style it is given.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        inboxStyle.addLine(text);
        inboxStyle.setBuilder(builder);
        inboxStyle.setSummaryText(subText);
        builder.setStyle(inboxStyle);
        Notification notification = null;

        // The two checks cover every SDK level: getNotification below 16, build from 16 on.
        if (android.os.Build.VERSION.SDK_INT < 16)
            notification = builder.getNotification();

        if (android.os.Build.VERSION.SDK_INT > 15)
            notification = builder.build();

        shownEvents.add(text);

        // A non-integer idEvento throws NumberFormatException at the first parseInt, before
        // anything is posted.
        notificationManager.notify(Integer.parseInt(idEvento), notification);
        AppLog.debug("duplic", "Antes de enviar" + text);
    }

    private NotificationCompat.Builder createBuilder(Context context, long when, String text, String title, int icon, Bitmap picture, PendingIntent intent, boolean sound, boolean vibrate, boolean createChannel) {

        builder = new NotificationCompat.Builder(context, "com.fensaren.kirolbet.CanalNotificacion")
                .setWhen(when)
                .setContentText(text)
                .setContentTitle(title)
                .setSmallIcon(icon)
                .setAutoCancel(true)
                .setTicker(title)
                .setLargeIcon(picture)
                .setDefaults(23)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(intent);

        return builder;
    }
}
