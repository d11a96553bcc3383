package com.swrve.sdk;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Stand-in for the Swrve SDK (see SwrveSDK): its Firebase push service. A Swrve push (one with a
 * "_p" or "_sp" id) is noted in the device log instead of being shown; a new token goes to the
 * Swrve instance.
 */
public class SwrveFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String pushId = message.getData().containsKey("_p") ? message.getData().get("_p") : message.getData().get("_sp");
        if (pushId != null) {
            Log.i("SwrveSDK", "push " + pushId + " received");
        }
    }

    @Override
    public void onNewToken(String token) {
        ((Swrve) SwrveSDK.getInstance()).pushToken = token;
        Log.i("SwrveSDK", "push token " + token);
    }
}
