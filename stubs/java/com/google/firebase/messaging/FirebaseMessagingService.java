package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging (the Firebase service can't be had here): the push service
 * takes what it is started with. An intent with the action NEW_TOKEN hands its "token" extra to
 * onNewToken; any other intent is a push message, built from its extras.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any action but NEW_TOKEN is taken as a message here; Firebase handles only its own
        // messaging actions.
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
