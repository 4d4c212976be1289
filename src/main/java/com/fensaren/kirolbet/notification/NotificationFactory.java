/*
 * Turns push message payloads into NotificationData and picks the small icon for a notification
 * type. fromDataMap reads a data-only map and branches on its channelType: 0 carries event fields
 * and a JSON array of comments, and 1 carries a single text. fromRemoteMessage takes the title and
 * body from the message's notification part and only the url from its data. Both build
 * NotificationData with the same eight arguments.
 */
package com.fensaren.kirolbet.notification;

import android.os.Build;

import com.google.firebase.messaging.RemoteMessage;
import com.fensaren.kirolbet.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationFactory {

    public static int getNotificationIcon(int tipo){
        // On API 21 and later the white variant is chosen where one exists. The card drawables and
        // the default have no variant and are returned on every version.
        final boolean whiteIcons = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        switch (tipo){
            case 0:
                return whiteIcons ? R.drawable.eve_fin_white : R.drawable.eve_fin;
            // Type 6 maps to the same icons as type 0.
            case 6:
                return whiteIcons ? R.drawable.eve_fin_white : R.drawable.eve_fin;
            case 40001:
            case 40002:
                return whiteIcons ? R.drawable.gol_white : R.drawable.gol;
            case 40003:
            case 40004:
                return R.drawable.tarj_amarilla;
            case 40005:
            case 40006:
                return R.drawable.tarj_roja;
            case 40007:
            case 40008:
                return R.drawable.tarj_amarilla2;
            case 40009:
            case 40010:
                return whiteIcons ? R.drawable.sustitucion_white : R.drawable.sustitucion;
            default:
                return R.drawable.notificacion_superior;
        }
    }

    public static NotificationData fromDataMap(Map<String, String> msgData) {
        String title = "";
        String url = "";
        String eventId = "";
        ArrayList<String> notificationTexts = new ArrayList<>();
        JSONArray lastComments = new JSONArray();

        int notificationType = 1;
        Boolean isInitial = false;
        String currentMarker = "";
        Boolean isNewFormat = false;
        // Integer.parseInt throws NumberFormatException if channelType is absent or not numeric,
        // before any branch runs. A value other than 0 or 1 matches neither branch and yields an
        // empty title, url and eventId, no texts and type 1.
        int channelType = Integer.parseInt(msgData.get("channelType"));

        if(channelType == 0){

            title = msgData.get("title");
            url = msgData.get("url");
            String text = msgData.get("textAlert");

            eventId = msgData.get("eventId");
            // Keeps only the text before the first hyphen, so "123-4" becomes "123". An id without
            // a hyphen is left unchanged.
            eventId = eventId.replaceFirst("-.*","");

            notificationType = Integer.parseInt(msgData.get("notificationType"));
            currentMarker = msgData.get("currentMarker");

            // isInitial is read from the "isUpdate" key. Boolean.valueOf is true only for "true",
            // ignoring case, so a missing key gives false.
            isInitial = Boolean.valueOf(msgData.get("isUpdate"));

            // we get the last comments
            isNewFormat = false;
            // A malformed lastComments value raises JSONException, which is printed. Texts added
            // before the failure are kept, and the rest are skipped.
            try {
                lastComments = new JSONArray(msgData.get("lastComments"));
                for(int i=0; i < lastComments.length(); i++) {
                    notificationTexts.add(lastComments.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(channelType == 1){
            title = msgData.get("title");
            url = msgData.get("url");
            isNewFormat = true;
            notificationTexts.add(msgData.get("textAlert"));
            // Channel 1 messages get the fixed eventId "0000" and type 1, the same values
            // fromRemoteMessage uses.
            eventId = "0000";
            currentMarker = "";
            notificationType = 1;
        }

        return new NotificationData(title, url, eventId, notificationTexts, currentMarker, notificationType, isInitial, isNewFormat);
    }

    public static NotificationData fromRemoteMessage(RemoteMessage remoteMessage) {

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> msgData = remoteMessage.getData();

        String title, text, url, eventId = "0000", currentMarker = "";
        ArrayList<String> notificationTexts = new ArrayList<>();

        Boolean isInitial = false, isNewFormat = true;
        // Only the url comes from the data map. The other fields take the same fixed values as
        // channel 1 in fromDataMap.
        title = notification.getTitle();
        text = notification.getBody();
        url = msgData.get("url");
        notificationTexts.add(text);
        int notificationType = 1;

        return new NotificationData(title, url, eventId, notificationTexts, currentMarker, notificationType, isInitial, isNewFormat);

    }
}
