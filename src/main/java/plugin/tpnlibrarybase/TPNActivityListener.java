/*
 * Mirrors the activity's callbacks one for one, including onActivityResult with its request code,
 * result code and returned intent.
 */
package plugin.tpnlibrarybase;

import android.content.Intent;

/**
 * The game activity's lifecycle, as the game's environment hands it to a plugin that registered.
 */
public interface TPNActivityListener {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
