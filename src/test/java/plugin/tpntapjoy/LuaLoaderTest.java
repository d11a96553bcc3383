package plugin.tpntapjoy;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaRuntimeException;

import engine.LuaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void initNeedsAnSdkKeyAndAWatchedVideoClosesWithTheReward() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine lua = new LuaEngine();
        LuaEngine.Module tapjoy = lua.require("plugin.tpntapjoy");
        lua.registerCallbacks(tapjoy);
        assertTrue(tapjoy.call("init", table("hasUserConsent", true)) instanceof LuaRuntimeException);
        tapjoy.call("init", table("sdkKey", "key"));
        lua.frame();
        tapjoy.call("cacheIncentivized", "coins");
        lua.frame();
        tapjoy.call("showIncentivized", "coins");
        lua.frame();
        assertTrue(lua.log.contains("  callback plugin.tpntapjoy IncentivizedAvailabilityChanged(\"coins\", true)"));
        assertTrue(lua.log.contains("  callback plugin.tpntapjoy IncentivizedClosed(\"coins\", true, true)"));
    }
}
