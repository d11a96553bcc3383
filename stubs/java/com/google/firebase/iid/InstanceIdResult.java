package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID (see FirebaseInstanceId): the app instance's push token.
 */
public interface InstanceIdResult {
    String getToken();
}
