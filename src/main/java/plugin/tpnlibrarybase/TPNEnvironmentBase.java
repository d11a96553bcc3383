/*
 * A static facade that has no instances. It passes activity access, UI-thread posting and
 * lifecycle registration through to TPNEnvironment, and getActivity wraps the current activity in
 * a new weak reference on each call.
 */
package plugin.tpnlibrarybase;

import android.app.Activity;
import android.content.Context;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import java.lang.ref.WeakReference;

/**
 * The game's environment as the plugins' base library sees it: the game activity, its UI thread
 * and its lifecycle.
 */
public final class TPNEnvironmentBase {

    private TPNEnvironmentBase() {
    }

    /**
     * A reference to the game activity that does not keep it alive.
     */
    public static final class ActivityReference extends WeakReference<Activity> {
        ActivityReference(Activity activity) {
            super(activity);
        }

        public Context getAppContext() {
            // get() returns null once the activity has been collected, and this line then throws,
            // so it must be called while the activity is alive.
            return get().getApplicationContext();
        }
    }

    public static ActivityReference getActivity() {
        return new ActivityReference(TPNEnvironment.getActivity());
    }

    public static void runOnUiThread(Runnable runnable) {
        // Looks the activity up at call time rather than using a stored reference.
        TPNEnvironment.getActivity().runOnUiThread(runnable);
    }

    public static void registerActivityListeners(TPNActivityListener listener) {
        TPNEnvironment.registerActivityListeners(listener);
    }
}
