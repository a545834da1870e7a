// Stand-in for com.flurry.android.marketing.messaging.notification.FlurryMessage (Flurry marketing is not served
// here): the data of a Flurry push message.
package com.flurry.android.marketing.messaging.notification;

import java.io.Serializable;
import java.util.HashMap;

public class FlurryMessage implements Serializable {
    private final int notificationId;
    private final String title;
    private final String body;
    private final String color;
    private final String icon;
    private final String from;
    private final String to;
    private final long sentTime;
    private final int ttl;
    private final HashMap<String, String> appData;

    public FlurryMessage(int notificationId, String title, String body, String color, String icon, String from,
                         String to, long sentTime, int ttl, HashMap<String, String> appData) {
        this.notificationId = notificationId;
        this.title = title;
        this.body = body;
        this.color = color;
        this.icon = icon;
        this.from = from;
        this.to = to;
        this.sentTime = sentTime;
        this.ttl = ttl;
        this.appData = appData;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getTtl() {
        return ttl;
    }

    public HashMap<String, String> getAppData() {
        return appData;
    }

    @Override
    public String toString() {
        return "FlurryMessage{id=" + notificationId + ", title=" + title + "}";
    }
}
