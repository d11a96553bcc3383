/*
 * Hands out one named preferences file in app-private mode through the application context, so
 * every caller reads and writes the same store.
 */
package plugin.tpnlibrarybase.tpnpersistence;

import android.content.Context;
import android.content.SharedPreferences;

import plugin.tpnlibrarybase.TPNEnvironmentBase;

/**
 * The game's persisted values, kept in the app's shared preferences.
 */
public class LuaLoader {
    private static final String PREFERENCES_NAME = "tpnpersistence";

    public static SharedPreferences getPreferences() {
        return TPNEnvironmentBase.getActivity().getAppContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
