package com.fensaren.kirolbet.notification;

/**
 * Has no setters, so it cannot change once built. The constructor overwrites the url and timestamp
 * defaults, and flag holds the isAlert argument.
 */
public class NotificationAlert {

    private String title;
    private boolean flag;
    private long timestamp = 0;
    private String url = "";
    private String text;

    public NotificationAlert(String title, String url, long timestamp, String text, boolean isAlert)
    {
        this.title = title;
        this.flag = isAlert;
        this.url = url;
        this.timestamp = timestamp;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFlag() {
        return flag;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }
}
