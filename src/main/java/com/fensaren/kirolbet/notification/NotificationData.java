/*
 * Plain carrier for one push notification's values: the constructor sets every field and the
 * getters only read them, with no setters.
 */
package com.fensaren.kirolbet.notification;

import java.util.ArrayList;

/**
 * What NotificationFactory reads out of a push message, handed to NotificationHelper.showNotification
 * by FcmNotificationListenerService. Each getter is named after the value it returns.
 */
public class NotificationData {

    private String title;
    private String url;
    private String eventId;
    /**
     * Stored as passed, not copied, so later changes the caller makes to the list show through
     * getNotificationTexts.
     */
    private ArrayList<String> notificationTexts;
    private String currentMarker;
    /**
     * Kept as an int code; this class does not check its range.
     */
    private int notificationType;
    /**
     * Boxed flags whose getters return primitive boolean, so a null passed to the constructor
     * makes isInitial or isNewFormat throw NullPointerException.
     */
    private Boolean isInitial;
    private Boolean isNewFormat;

    /**
     * Takes the values in field order and validates none of them.
     */
    public NotificationData(String title, String url, String eventId, ArrayList<String> notificationTexts, String currentMarker, int notificationType, Boolean isInitial, Boolean isNewFormat) {
        this.title = title;
        this.url = url;
        this.eventId = eventId;
        this.notificationTexts = notificationTexts;
        this.currentMarker = currentMarker;
        this.notificationType = notificationType;
        this.isInitial = isInitial;
        this.isNewFormat = isNewFormat;
    }

    /** Notification title (titulo). */
    public String getTitle() {
        return title;
    }

    /** Text lines of the notification (bodyList); the last one is the content text. */
    public ArrayList<String> getNotificationTexts() {
        // Returns the stored list itself, so a caller can change the notification's lines through
        // it.
        return notificationTexts;
    }

    /** Current marker of the event, shown as the summary line (subtitulo). */
    public String getCurrentMarker() {
        return currentMarker;
    }

    /** Page opened when the notification is tapped (urlParse). */
    public String getUrl() {
        return url;
    }

    /** Notification type, which picks the icon. */
    public int getNotificationType() {
        return notificationType;
    }

    /** Event id, also the notification id (idEvento). */
    public String getEventId() {
        return eventId;
    }

    /** isInitial, as NotificationFactory reads it from the message (isExpandable). */
    public boolean isInitial() {
        return isInitial;
    }

    /** New-format (commercial) message: no silence action (esComercial). */
    public boolean isNewFormat() {
        return isNewFormat;
    }
}
