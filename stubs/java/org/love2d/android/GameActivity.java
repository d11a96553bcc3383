package org.love2d.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import plugin.tpnlibrarybase.TPNActivityListener;

/**
 * Stand-in for the game engine's activity (LÖVE for Android, as the game modifies it). The game's
 * view is a plain layout that plugins add their views to; no game is drawn. It makes itself the
 * activity of the game's environment (TPNEnvironment) and hands its lifecycle to the plugins'
 * activity listeners.
 */
public class GameActivity extends Activity {
    private ViewGroup contentView;
    private final List<TPNActivityListener> activityListeners = new CopyOnWriteArrayList<>();

    public ViewGroup getContentView() {
        return contentView;
    }

    public void addActivityListener(TPNActivityListener listener) {
        activityListeners.add(listener);
    }

    private void dispatch(Consumer<TPNActivityListener> event) {
        for (TPNActivityListener listener : activityListeners) {
            event.accept(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = new RelativeLayout(this);
        setContentView(contentView);
        TPNEnvironment.setActivity(this);
        dispatch(TPNActivityListener::onCreate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        dispatch(TPNActivityListener::onStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dispatch(TPNActivityListener::onResume);
    }

    @Override
    protected void onPause() {
        dispatch(TPNActivityListener::onPause);
        super.onPause();
    }

    @Override
    protected void onStop() {
        dispatch(TPNActivityListener::onStop);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        dispatch(TPNActivityListener::onDestroy);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        dispatch(listener -> listener.onActivityResult(requestCode, resultCode, data));
    }
}
