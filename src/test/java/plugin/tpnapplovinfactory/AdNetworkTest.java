package plugin.tpnapplovinfactory;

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
public class AdNetworkTest {
    @Test
    public void aRewardedAdIsCachedAfterInitAndShownWithTheReward() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine lua = new LuaEngine();
        LuaEngine.Module max = lua.require("plugin.tpnapplovinfactory").module("max", "new");
        lua.registerCallbacks(max);
        max.call("init", table("hasUserConsent", true));
        max.call("cacheIncentivized", "unit");
        lua.frame();
        max.call("cacheIncentivized", "unit");
        assertTrue(max.call("showIncentivized", "unit") instanceof LuaRuntimeException);
        max.call("cacheIncentivized", "unit");
        lua.frame();
        max.call("showIncentivized", "unit");
        lua.frame();
        assertTrue(lua.log.contains("  callback max IncentivizedAvailabilityChanged(\"unit\", false)"));
        assertTrue(lua.log.contains("  callback max IncentivizedAvailabilityChanged(\"unit\", true)"));
        assertTrue(lua.log.contains("  callback max IncentivizedClosed(\"unit\", true, true)"));
    }
}
