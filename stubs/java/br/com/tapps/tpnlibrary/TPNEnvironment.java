package br.com.tapps.tpnlibrary;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.TPNActivityListener;

/**
 * Stand-in for the game's own library environment (the TPN library that the game is built on):
 * it knows the game's activity and registers the plugins' activity listeners with it.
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
}
