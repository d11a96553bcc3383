/*
 * Provides the messaging Lua module with two functions. init does nothing and returns no values.
 * setInAppMessageCallback stores the Lua function given as its first argument in
 * InAppMessageButtonListener's static slot, so that later button actions reach Lua. The Play
 * Services check compares the availability code with SUCCESS and reports the outcome as a boolean.
 */
package plugin.firebase_messaging;

import androidx.annotation.Keep;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import plugin.tpnlibrarybase.LuaCallback;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {

    private void startRegistrationIntentService() {
        checkPlayServices();
    }

    /**
     * Returns true only when the status code equals SUCCESS; any other code gives false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(TPNEnvironment.getActivity().getApplicationContext());

        if (result != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

    @Keep
    public int invoke(LuaState L) {
        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("init", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.init(L);
                    }
                }),
                new ModuleFunction("setInAppMessageCallback", new JavaFunction() {
                    public int invoke(LuaState L) {
                        return LuaLoader.this.setInAppMessageCallback(L);
                    }
                })
        });
    }

    private int setInAppMessageCallback(LuaState L){
        // Replaces any earlier callback; the value is taken from stack slot 1, and this method
        // itself does no type check.
        InAppMessageButtonListener.inAppMessageCallback = LuaCallback.fromLua(L, 1);

        return 0;
    }

    private int init(LuaState L){
        return 0;
    }
}
