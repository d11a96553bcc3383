package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging (see FirebaseMessagingService): a push message, read from
 * the extras of the intent that delivered it. Its data is every string extra; a notification title
 * or body (gcm.notification.title, gcm.notification.body) makes it a notification message too.
 */
public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Only gcm.notification. keys are left out here; Firebase's getData also leaves out
            // other reserved keys, such as from, collapse_key and those starting google. or gcm.
            if (extras.get(key) instanceof String && !key.startsWith("gcm.notification.")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        return title != null || body != null ? new Notification(title, body) : null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Override
        public String toString() {
            return "Notification(" + title + ", " + body + ")";
        }
    }

    @Override
    public String toString() {
        return "RemoteMessage" + getData();
    }
}
