package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance Monitoring (the Firebase service can't be had here): traces
 * and network requests are measured here and written to the device log, under the tag
 * FirebasePerformance, instead of being uploaded. Nothing is written while collection is disabled.
 */
public class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();
    private boolean collectionEnabled = true;

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    public void setPerformanceCollectionEnabled(boolean enabled) {
        // The setting lasts only for this process here; Firebase persists it across app restarts.
        collectionEnabled = enabled;
    }

    public boolean isPerformanceCollectionEnabled() {
        return collectionEnabled;
    }
}
