// Stand-in for Cloud Messaging's RemoteMessage, read from Intent extras: "gcm.notification.title" and
// "gcm.notification.body" form the notification part; every other String extra is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String PREFIX = "gcm.notification.";
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        Bundle b = extras == null ? new Bundle() : extras;
        String title = b.getString(PREFIX + "title");
        String body = b.getString(PREFIX + "body");
        notification = title == null && body == null ? null : new Notification(title, body);
        for (String key : b.keySet()) {
            // Only gcm.notification. keys are left out of the data here; the real class also drops
            // reserved keys such as from and google.-prefixed ones.
            if (!key.startsWith(PREFIX) && b.get(key) instanceof String) {
                data.put(key, b.getString(key));
            }
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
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
