/*
 * Checks HyprMX rewarded placements through the plugin.tpnhyprmx Lua module. A show before init
 * must close without the reward. After init and a cache, a show must first report the placement
 * unavailable and then close with the reward.
 */
package plugin.tpnhyprmx;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertTrue;

import engine.LuaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void aRewardedPlacementClosesUnrewardedBeforeInitAndRewardedWhenWatched() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine lua = new LuaEngine();
        LuaEngine.Module hyprmx = lua.require("plugin.tpnhyprmx");
        lua.registerCallbacks(hyprmx);
        // This show is called before init on purpose, and it is the one expected to give the
        // unrewarded close.
        hyprmx.call("showIncentivized", "coins");
        hyprmx.call("init", table("appId", "distributor", "userId", "player", "hasUserConsent", true));
        lua.frame();
        hyprmx.call("cacheIncentivized", "coins");
        lua.frame();
        hyprmx.call("showIncentivized", "coins");
        lua.frame();
        String log = String.join("\n", lua.log);
        assertTrue(log.contains("  callback plugin.tpnhyprmx IncentivizedClosed(\"coins\", false, true)"));
        // Joining the log with newlines lets this check the order: availability false must come
        // directly before the rewarded close.
        assertTrue(log.contains("  callback plugin.tpnhyprmx IncentivizedAvailabilityChanged(\"coins\", false)\n"
                + "  callback plugin.tpnhyprmx IncentivizedClosed(\"coins\", true, true)"));
    }
}
