// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging):
// a push message built from its data map, with the sender and an optional notification payload
// (title, body). Only the members the app's Fcm* services and NotificationFactory read.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /** A data-only message (no notification payload). */
    public RemoteMessage(Map<String, String> data) {
        this(null, data, null);
    }

    /**
     * Google's RemoteMessage is made from a Bundle or its Builder, not this; here a null data map
     * becomes empty.
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data != null ? data : new HashMap<String, String>();
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** The notification payload of a message. */
    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
