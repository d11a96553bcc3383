package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Performance Monitoring (see FirebasePerformance): a custom trace, with its
 * duration, attributes and metrics.
 */
public class Trace {
    private final String name;
    private final Map<String, String> attributes = new TreeMap<>();
    private final Map<String, Long> metrics = new TreeMap<>();
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (FirebasePerformance.getInstance().isPerformanceCollectionEnabled()) {
            // A stop without a start logs the whole time since boot here; Firebase ignores such a
            // stop with a logged error.
            Log.i("FirebasePerformance", "trace " + name + ": " + (SystemClock.elapsedRealtime() - startTime)
                    + " ms, attributes " + attributes + ", metrics " + metrics);
        }
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void removeAttribute(String attribute) {
        attributes.remove(attribute);
    }

    public void incrementMetric(String metric, long incrementBy) {
        Long value = metrics.get(metric);
        metrics.put(metric, (value != null ? value : 0) + incrementBy);
    }
}
