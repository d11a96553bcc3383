/*
 * Receives push messages on top of the Swrve Firebase messaging service and lets the base class
 * handle each message first. Pushes that carry an id are then reported to Firebase Analytics and
 * as a Swrve event. One path reads the _p and _s.JsonPayload keys; the other reads _sp and
 * _s.SilentPayload and also dispatches the payload to the app as a data notification. On a new
 * token the base class and the Swrve instance are told first; then the current instance ID token
 * is fetched and forwarded to the base class again.
 */
package plugin.firebase_messaging;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.swrve.sdk.ISwrveBase;
import com.swrve.sdk.Swrve;
import com.swrve.sdk.SwrveFirebaseMessagingService;
import com.swrve.sdk.SwrveLogger;
import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;
import java.util.Map;

import plugin.tpnlibrarybase.DataNotification;

public class MessageListenerService extends SwrveFirebaseMessagingService {
    private static final String TAG = "MessageListenerService";

    /**
     * Called when message is received.
     *
     * @param message Remote message that has been received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);
        Log.d(TAG, "Got Message: " + message);
        Log.d(TAG, "Got Message Data: " + message.getData());
        Log.d(TAG, "Got Message Notification: " + message.getNotification());

        Map<String, String> data = message.getData();
        // Messages carrying af-uinstall-tracking stop here after the base class has seen them, so
        // they produce no analytics, no event and no dispatch.
        if (data.containsKey("af-uinstall-tracking")) {
            return;
        }

        // Starts with the _p keys; when _p is absent it switches to the _sp keys and sets visible
        // to 1, which is the only case that dispatches a DataNotification.
        int visible = 0;
        String pushId = data.get("_p");
        String pushPayload = data.get("_s.JsonPayload");

        if(pushId == null) {
            visible = 1;
            pushId = data.get("_sp");
            pushPayload = data.get("_s.SilentPayload");
        }

        // A message with neither _p nor _sp is logged as an exception that includes its full data
        // map.
        if(pushId != null) {
            Bundle bundle = new Bundle();
            bundle.putString("push_id", pushId);
            FirebaseAnalytics.getInstance(this).logEvent("tp_push_received", bundle);

            Map<String,String> payload = new HashMap<>();
            payload.put("push_id",pushId);
            // The payload is null when its key is absent, and it is put into the map either way.
            payload.put("payload",pushPayload);
            SwrveSDK.event("tp.push.received",payload);

            // For example, data holding only _sp and _s.SilentPayload takes the second branch and
            // arrives here with visible set to 1.
            if(visible == 1)
                TPNEnvironment.dispatchDataNotificationEvent(getApplicationContext(), new DataNotification(1,pushPayload,pushId));
        } else {
            TPNEnvironment.logException(new Exception("Missing push_id from the Push Notification. Got: "+data));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        ISwrveBase base = SwrveSDK.getInstance();
        // instanceof is already false for null, so the else branch covers both a missing instance
        // and one that is not a Swrve.
        if (base != null && base instanceof Swrve) {
            ((Swrve) base).onTokenRefresh();
        } else {
            SwrveLogger.e("Could not notify the SDK of a new token.");
        }
        this.registerValidSenderIDToken();
    }

    /**
     * Gives the anonymous listener below a way to call the superclass onNewToken instead of this
     * class's override, which would start yet another fetch.
     */
    private void superOnNewToken(String token){
        super.onNewToken(token);
    }

    /**
     * Requests the current instance ID asynchronously; failures and exceptions inside the listener
     * are only logged, so forwarding the token never throws back into the caller.
     */
    private void registerValidSenderIDToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        try {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();
                            superOnNewToken(token);
                        } catch (Exception e){
                            Log.w(TAG, "Token not forwarded", e);
                        }

                    }
                });
    }
}
