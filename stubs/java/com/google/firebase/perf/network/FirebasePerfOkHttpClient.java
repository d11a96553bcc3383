/*
 * Times each enqueued OkHttp call but only writes the result to the device log, where the real
 * class sends a network trace to Firebase.
 */
package com.google.firebase.perf.network;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Stand-in for Firebase Performance Monitoring (see FirebasePerformance): enqueues an OkHttp call
 * and measures it, from the start to the response or the failure.
 */
public class FirebasePerfOkHttpClient {
    public static void enqueue(Call call, final Callback callback) {
        final long startTime = SystemClock.elapsedRealtime();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                record(call, "failed", startTime);
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                record(call, String.valueOf(response.code()), startTime);
                callback.onResponse(call, response);
            }
        });
    }

    private static void record(Call call, String outcome, long startTime) {
        if (FirebasePerformance.getInstance().isPerformanceCollectionEnabled()) {
            Log.i("FirebasePerformance", "network " + call.request().method() + " " + call.request().url() + ": "
                    + outcome + " in " + (SystemClock.elapsedRealtime() - startTime) + " ms");
        }
    }
}
