/*
 * Base for an ad network that Lua loads as a module. invoke registers a table, named by its first
 * argument, holding init, registerBlockInterface, registerVideoCallbacks, backKeyPressed and every
 * function each wrapper adds. Subclasses supply the wrappers through addWrappers and do their
 * setup in init, which Lua calls with an options table. init also registers this object for
 * activity events, and onDestroy then discards every callback, the base ones and each wrapper's.
 * The wrappers list only exists after getLuaMethods has run, so invoke must come before init or
 * any teardown.
 */
package plugin.tpnads;

import android.content.Intent;
import android.os.Bundle;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.ArrayList;

import plugin.tpnlibrarybase.CallbackFunction;
import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNActivityListener;
import plugin.tpnlibrarybase.TPNEnvironmentBase;

public abstract class TPNAdNetwork implements JavaFunction, TPNActivityListener {
    //List of Wrappers handled by this AdNetwork
    protected ArrayList<WrapperBase> wrappers;

    //Callback references
    private CallbackFunction blockInterfaceCallback = new CallbackFunction("registerBlockInterface");
    /**
     * Null until Lua calls registerVideoCallbacks, and set back to null by discardReferences.
     */
    private LuaCallback videoStartedCallback;
    private LuaCallback videoEndedCallback;


    protected abstract void init(Bundle initParams);


    @Override //This method is called when corona triggers TPNActivityListener.onDestroy()
    public void onDestroy() {
        discardReferences();
    }

    /**
     * Notifies the Lua side through the registered block interface callback
     */
    protected void notifyBlockInterface() {
        blockInterfaceCallback.callFunctionWith();
    }

    protected void notifyVideoStarted() {
        // The null check makes video events before registration, or after teardown, do nothing.
        if (videoStartedCallback != null) {
            videoStartedCallback.invokeWith();
        }
    }

    protected void notifyVideoEnded() {
        if (videoEndedCallback != null) {
            videoEndedCallback.invokeWith();
        }
    }

    protected void discardReferences() {
        blockInterfaceCallback.discard();
        videoStartedCallback = null;
        videoEndedCallback = null;

        // wrappers is only assigned in getLuaMethods, so this loop relies on the module having
        // been loaded through invoke first.
        for (WrapperBase wrapper : wrappers) {
            wrapper.discardReferences();
        }
    }

    @Override
    public int invoke(LuaState luaState) {
        final String moduleName = luaState.checkString(1);

        ArrayList<NamedJavaFunction> luaFunctions = getLuaMethods();
        // register leaves the new module table on the Lua stack, and that table is the single
        // value returned to the require caller.
        luaState.register(moduleName, luaFunctions.toArray(new NamedJavaFunction[luaFunctions.size()]));

        return 1;
    }

    protected ArrayList<NamedJavaFunction> getLuaMethods() {
        final ArrayList<NamedJavaFunction> functionList = new ArrayList<NamedJavaFunction>();

        functionList.add(new initFunction());
        functionList.add(blockInterfaceCallback);
        functionList.add(new registerVideoCallbacksFunction());
        functionList.add(new backKeyPressedFunction());

        //Initialize this network's Wrappers
        wrappers = new ArrayList<>();
        addWrappers();

        for (WrapperBase wrapper : wrappers) {
            wrapper.addFunctions(functionList);
        }

        return functionList;
    }

    /* This is where subclasses should add their Wrappers to the wrappers list to initialize them*/
    protected abstract void addWrappers();

    /**
     * Default does nothing; subclasses that handle the back key override it.
     */
    protected void backKeyPressed() {
        //to be overriden
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void onCreate() {}

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    @Override
    public void onStart() {}

    @Override
    public void onStop() {}

    ///////////////////////////////////////////////////////////////////////////
    //My Functions
    ///////////////////////////////////////////////////////////////////////////

    private class initFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            // The explicit type check gives a clear Lua error for a non-table argument before the
            // table is converted to a Bundle.
            L.checkType(1, LuaType.TABLE);
            final Bundle initParams = L.checkBundle(1); // init options

            // Registering here, not at load time, means lifecycle events and the onDestroy
            // teardown reach this network only once Lua has called init.
            TPNEnvironmentBase.registerActivityListeners(TPNAdNetwork.this);

            init(initParams);
            return 0;
        }

        @Override
        public String getName() {
            return "init";
        }
    }

    private class registerVideoCallbacksFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            // Set nb of args to 2
            L.setTop(2);

            // Check args are of right type
            L.checkType(1, LuaType.FUNCTION);
            // setTop(2) has already padded missing arguments with nil and dropped extra ones, so a
            // missing function fails these checks.
            L.checkType(2, LuaType.FUNCTION);

            // Save the callback functions
            videoStartedCallback = LuaCallback.fromLua(L, 1);
            // Each call replaces both earlier callbacks.
            videoEndedCallback = LuaCallback.fromLua(L, 2);
            return 0;
        }

        @Override
        public String getName() {
            return "registerVideoCallbacks";
        }
    }

    private class backKeyPressedFunction implements NamedJavaFunction {
        @Override
        public int invoke(LuaState L) {
            backKeyPressed();
            return 0;
        }

        @Override
        public String getName() {
            return "backKeyPressed";
        }
    }
}
