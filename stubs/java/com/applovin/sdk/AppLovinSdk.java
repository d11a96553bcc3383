package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the AppLovin SDK, at both API generations that this project calls (the Lua plugin
 * tpnapplovinfactory's and the SDK's MAX adapters'): no ad service is reached; initialization
 * completes on the main thread; the user id and the app's events are written to the device log.
 */
public class AppLovinSdk {
    private static AppLovinSdk instance;
    private String mediationProvider;
    private String sdkKey;
    private String userIdentifier;
    private boolean initialized;
    private final AppLovinEventService eventService = new AppLovinEventService();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        getInstance(context).complete(listener);
    }

    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        sdkKey = configuration.getSdkKey();
        complete(listener);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
        Log.i("AppLovinSdk", "user id " + userIdentifier);
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    private void complete(SdkInitializationListener listener) {
        // Only posts to the main thread: no server is reached, and the configuration handed to the
        // listener holds nothing.
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }
}
