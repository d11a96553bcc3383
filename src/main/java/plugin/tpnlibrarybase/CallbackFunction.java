/*
 * Each instance is a registrar that Lua can call. invoke stores its function argument as a
 * LuaCallback and replaces any earlier one. callFunctionWith forwards arguments to that callback
 * until discard clears it.
 */
package plugin.tpnlibrarybase;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * A Lua function named after a registrar, such as "registerInterstitialClosedCallback": Lua calls
 * it with the function to call back, and the plugin calls that function with callFunctionWith
 * until it is discarded.
 */
public class CallbackFunction implements NamedJavaFunction {
    private final String name;
    private LuaCallback callback;

    public CallbackFunction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int invoke(LuaState L) {
        // A first argument that is not a function raises a Lua error before the field is assigned,
        // so a bad call keeps the earlier registration.
        L.checkType(1, LuaType.FUNCTION);
        callback = LuaCallback.fromLua(L, 1);
        return 0;
    }

    /**
     * Does nothing while no function is registered.
     */
    public void callFunctionWith(Object... args) {
        if (callback != null) {
            callback.invokeWithLove(args);
        }
    }

    public void discard() {
        callback = null;
    }
}
