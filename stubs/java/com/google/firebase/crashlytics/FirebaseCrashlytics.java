package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (the Firebase service can't be had here): a recorded
 * non-fatal error is written to the device log, under the tag FirebaseCrashlytics, with its
 * message and the frames of its stack trace, instead of being uploaded.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        // A null throwable throws NullPointerException here; Crashlytics ignores it with a logged
        // warning.
        StringBuilder report = new StringBuilder("non-fatal: ").append(throwable.getMessage());
        for (StackTraceElement frame : throwable.getStackTrace()) {
            report.append("\n  at ").append(frame);
        }
        Log.e("FirebaseCrashlytics", report.toString());
    }
}
