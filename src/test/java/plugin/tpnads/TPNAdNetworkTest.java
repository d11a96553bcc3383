/*
 * Checks the ad network that plugin.tpntapjoy exposes, from the plugin.tpnads package, where
 * IncentivizedWrapper is used without an import. Bad arguments must surface as Lua errors, and a
 * destroyed game activity must keep callbacks from reaching Lua. A click notification must be
 * saved in the persistence plugin's preferences.
 */
package plugin.tpnads;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaRuntimeException;

import engine.LuaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TPNAdNetworkTest {
    /**
     * Each test gets a started GameActivity through this controller, which the second test uses to
     * destroy the activity.
     */
    private final ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
    private final LuaEngine lua = new LuaEngine();

    @Test
    public void badArgumentsRaiseLuaErrorsAndAnAbsentLocationIsNull() throws Exception {
        LuaEngine.Module network = lua.require("plugin.tpntapjoy");
        assertTrue(network.call("init", "options") instanceof LuaRuntimeException);
        assertTrue(network.call("registerVideoCallbacks", lua.callback("started")) instanceof LuaRuntimeException);
        network.call("init", table("sdkKey", "key"));
        assertEquals(false, network.call("hasInterstitialReady"));
        // Passing nil explicitly as the location must be a Lua error, while leaving the argument
        // out just returns false.
        assertTrue(network.call("hasInterstitialReady", (Object) null) instanceof LuaRuntimeException);
        assertTrue(network.call("showIncentivized") instanceof LuaRuntimeException);
    }

    @Test
    public void destroyingTheActivityDiscardsTheCallbacks() throws Exception {
        LuaEngine.Module network = lua.require("plugin.tpntapjoy");
        lua.registerCallbacks(network);
        network.call("init", table("sdkKey", "key"));
        game.destroy();
        network.call("cacheInterstitial", "menu");
        network.call("showInterstitial", "menu");
        network.call("showIncentivized", "coins");
        lua.frame();
        // No log line may mention a callback, so none of the three calls made after destroy may
        // reach Lua, even once a frame has run.
        assertFalse(String.join("\n", lua.log).contains("callback"));
    }

    @Test
    public void aClickIsRemembered() {
        new IncentivizedWrapper(null).notifyClicked("coins");
        assertTrue(plugin.tpnlibrarybase.tpnpersistence.LuaLoader.getPreferences().getBoolean("impressionClicked", false));
    }
}
