package br.com.tapps.tpnlibrary;

import android.content.Context;
import android.util.Log;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.DataNotification;
import plugin.tpnlibrarybase.TPNActivityListener;

/**
 * Stand-in for the game's own library environment (the TPN library that the game is built on):
 * it knows the game's activity and registers the plugins' activity listeners with it. Exceptions
 * and the data notifications handed to the game go to the device log, under the tag TPNEnvironment.
 */
public final class TPNEnvironment {
    private static GameActivity activity;

    private TPNEnvironment() {
    }

    public static void setActivity(GameActivity gameActivity) {
        activity = gameActivity;
    }

    public static GameActivity getActivity() {
        return activity;
    }

    public static void registerActivityListeners(TPNActivityListener listener) {
        activity.addActivityListener(listener);
    }

    public static void logException(Throwable exception) {
        Log.e("TPNEnvironment", "exception", exception);
    }

    public static void dispatchDataNotificationEvent(Context context, DataNotification notification) {
        Log.i("TPNEnvironment", "data notification " + notification.type + " push " + notification.pushId
                + ": " + notification.payload);
    }
}
