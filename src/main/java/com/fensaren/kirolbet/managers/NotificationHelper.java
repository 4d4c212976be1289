/*
 * Builds and posts event and commercial notifications on one channel. showNotification clears the
 * shared builder field, creates the open intent and, for events only, a broadcast intent for a
 * silence action; configureBuilder then creates the builder and buildNotification adds the inbox
 * style and builds it. Both intents and the posted notification use idEvento parsed as an int as
 * their id, so a new notification with the same id replaces the old one and its pending intents.
 * Because builder is instance state shared by these steps, calls on one instance must not
 * interleave.
 */
package com.fensaren.kirolbet.managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import com.fensaren.kirolbet.R;
import com.fensaren.kirolbet.broadcastReceiver.NotificationButtonReceiver;
import com.fensaren.kirolbet.main.AppLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Crea las notificaciones
 */
public class NotificationHelper extends ContextWrapper {
    SharedPreferences prefs = null;
    String lastTitle = "";
    String lastMessage = "";
    String lastSubtitle = "";
    int lastId = 0;
    /**
     * The three flags start true and no code in this class changes them, so the channel gets
     * lights and vibration and configureBuilder takes its alert-and-vibration branch unless
     * isExpandable is set.
     */
    private boolean vibrationEnabled = true;
    private boolean alertEnabled = true;
    private boolean lightsEnabled = true;
    private final String prefsName = "KJ_USER_PREFS";

    private NotificationManager notificationManager;
    /**
     * Holds the builder between configureBuilder and buildNotification; showNotification clears it
     * at the start of each call.
     */
    private NotificationCompat.Builder builder = null;
    String[] lastLines = null;
    String groupKey = "";

    public NotificationHelper(Context base) {
        super(base);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O, so older versions skip createChannel; the builders
        // still pass the channel id, which older versions ignore.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

    }

    public void createChannel() {
        NotificationChannel channel = null;
        // Creating a channel whose id already exists does not replace its lights or vibration
        // settings, so changing them here has no effect where the channel was already created.
        channel = new NotificationChannel("com.fensaren.kirolbet.CanalNotificacion", getString(R.string.nombre_canal_notificaciones), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(lightsEnabled);
        channel.enableVibration(vibrationEnabled);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    public void showNotification(String titulo, ArrayList<String> bodyList, String subtitulo, String urlParse, int smallIconResId, String idEvento, Context context, boolean isExpandable, boolean esComercial) {

        this.builder = null;
        // The large icon is decoded from the resource passed as smallIconResId, while the small
        // icon is always the notificacion_superior drawable.
        Bitmap bmIconResId = BitmapFactory.decodeResource(context.getResources(), smallIconResId);
        long timestamp = Calendar.getInstance().getTimeInMillis();
        // The last body entry becomes the content text and the comentario extra; an empty list
        // throws IndexOutOfBoundsException here.
        PendingIntent contentIntent = buildOpenIntent(bodyList.get(bodyList.size() - 1), urlParse, idEvento, context, esComercial);

        PendingIntent pendingIntent = null;
        if (esComercial == false) {
            Intent intent = new Intent(context, NotificationButtonReceiver.class);
            intent.putExtra("idEvento", idEvento);
            // idEvento must parse as an int, or NumberFormatException stops the method before
            // anything is posted; FLAG_UPDATE_CURRENT replaces the extras of an existing intent
            // with this request code.
            pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(idEvento), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        int iconResource = R.drawable.notificacion_superior;


        this.builder = configureBuilder(
                context,
                timestamp,
                bodyList.get(bodyList.size() - 1),
                titulo,
                iconResource,
                bmIconResId,
                contentIntent,
                pendingIntent,
                this.alertEnabled,
                vibrationEnabled,
                isExpandable,
                esComercial
        );

        Notification notification = buildNotification(
                titulo,
                bodyList,
                subtitulo
        );
        notificationManager.notify(Integer.parseInt(idEvento), notification);
    }


    /**
     * Reads builder, so configureBuilder must have run first.
     */
    private Notification buildNotification(
            String titulo,
            ArrayList<String> bodyList,
            String subtitulo
    ) {
        Notification notification=null;
        // The title shrunk to 80 percent is the expanded title; the collapsed title set in
        // configureBuilder stays as it was.
        Spannable wordtoSpan = smallText(titulo);

        NotificationCompat.InboxStyle bigInbox = new NotificationCompat.InboxStyle();
            bigInbox.setBigContentTitle(wordtoSpan);
            if (bodyList != null) {
                // Adds lines from the last entry back to the first, so the last body entry appears
                // at the top of the expanded list.
                for (int i = bodyList.size() - 1; i >= 0; i--) {
                    bigInbox.addLine(bodyList.get(i));
                }
            }
            bigInbox.setSummaryText(subtitulo);
            bigInbox.setBuilder(builder);
            // The inbox style replaces any BigTextStyle set in configureBuilder, so every
            // notification is posted with this style.
            builder.setStyle(bigInbox);



        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        }
        return notification;
    }

    private Spannable smallText(String titulo) {
        Spannable wordtoSpan = new SpannableString(titulo);
        // The span covers the whole title; an empty title gives an empty range, which is accepted.
        wordtoSpan.setSpan(new RelativeSizeSpan(0.8f), 0, titulo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return wordtoSpan;
    }

    private PendingIntent buildOpenIntent(String comentario, String urlParse, String idEvento, Context context, boolean esComercial) {
        PendingIntent pendingIntent = null;
        // NEW_TASK lets the activity start from this non-activity context; the tipo extra carries
        // "comercial" or "evento" depending on esComercial.
        Intent intent = new Intent(context, NotificationsOpener.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("urlParse", urlParse)
                .putExtra("idEvento", idEvento)
                .putExtra("comentario", comentario);

        if (esComercial == true) {
            intent.putExtra("tipo", "comercial");
        } else {
            intent.putExtra("tipo", "evento");
        }
        AppLog.log("pendingIntent", "pendingIntent");
        // Uses the same request code as the silence broadcast, but as an activity intent it is a
        // separate PendingIntent.
        pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(idEvento), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Assigns builder and returns it. isExpandable takes precedence over the alert and vibration
     * flags. The last branch covers every remaining case, so builder is always set before the
     * action is added.
     */
    private NotificationCompat.Builder configureBuilder(Context c, long timestamp, String subTitle, String title, int smallIconResId, Bitmap bmIconResId, PendingIntent contentIntent, PendingIntent silenceIntent, boolean alertEnabled, boolean vibrationEnabled, boolean isExpandable, boolean esComercial) {

        Spannable wordtoSpan = smallText(title);

        // With the default flags only two paths are taken: isExpandable gives the simple builder,
        // otherwise the alert-and-vibration branch. Only that branch puts the small title in the
        // content title and adds a BigTextStyle; the alert-only and vibration-only branches put
        // the small text on the ticker instead.
        if (isExpandable) {
            createSimpleBuilder(c, timestamp, subTitle, title, smallIconResId, bmIconResId, contentIntent);

        } else if (alertEnabled && vibrationEnabled) {
            builder = new NotificationCompat.Builder(c, "com.fensaren.kirolbet.CanalNotificacion")
                    .setWhen(timestamp)
                    .setContentText(subTitle)
                    .setContentIntent(contentIntent)
                    .setContentTitle(wordtoSpan)
                    .setSmallIcon(smallIconResId)
                    .setAutoCancel(true)
                    .setTicker(title)
                    .setLargeIcon(bmIconResId)
                    .setDefaults(23)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(subTitle));
        } else if (alertEnabled) {
            builder = new NotificationCompat.Builder(c, "com.fensaren.kirolbet.CanalNotificacion")
                    .setWhen(timestamp)
                    .setContentText(subTitle)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setSmallIcon(smallIconResId)
                    .setAutoCancel(true)
                    .setTicker(wordtoSpan)
                    .setLargeIcon(bmIconResId)
                    .setDefaults(21);
        } else if (vibrationEnabled) {
            builder = new NotificationCompat.Builder(c, "com.fensaren.kirolbet.CanalNotificacion")
                    .setWhen(timestamp)
                    .setContentIntent(contentIntent)
                    .setContentText(subTitle)
                    .setContentTitle(title)
                    .setSmallIcon(smallIconResId)
                    .setAutoCancel(true)
                    .setTicker(wordtoSpan)
                    .setLargeIcon(bmIconResId)
                    .setDefaults(22);
        } else if (alertEnabled == false && vibrationEnabled == false) {
            createSimpleBuilder(c, timestamp, subTitle, title, smallIconResId, bmIconResId, contentIntent);
        }

        // Commercial notifications get no silence action, matching showNotification, which leaves
        // silenceIntent null for them; from Lollipop on, events use the white icon.
        if (esComercial == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.addAction(R.drawable.silenciar_evento_white, c.getString(R.string.silenciarNotificacion), silenceIntent);
            } else {
                builder.addAction(R.drawable.silenciar_evento, c.getString(R.string.silenciarNotificacion), silenceIntent);
            }

        }

        return builder;
    }

    /**
     * Sets builder instead of returning a value.
     */
    private void createSimpleBuilder(Context c, long timestamp, String subTitle, String title, int smallIconResId, Bitmap bmIconResId, PendingIntent contentIntent) {
        // Differs from the flag branches in its defaults value and in having no style, with the
        // plain title as both title and ticker.
        builder = new NotificationCompat.Builder(c, "com.fensaren.kirolbet.CanalNotificacion")
                .setWhen(timestamp)
                .setContentIntent(contentIntent)
                .setContentText(subTitle)
                .setContentTitle(title)
                .setSmallIcon(smallIconResId)
                .setAutoCancel(true)
                .setTicker(title)
                .setLargeIcon(bmIconResId)
                .setDefaults(20);
    }

}
