/*
 * Builds two networks, v1 and v2, from plugin.tpnvunglefactory and inits both with the same app
 * and placements. Showing the rewarded placement R on v1 must log videoStarted, the rewarded close
 * and videoEnded in that order. R must also become available on v2.
 */
package plugin.tpnvunglefactory;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertTrue;

import engine.LuaEngine;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void aShownRewardedAdPlaysAndItsAutoCacheReachesEveryNetwork() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine lua = new LuaEngine();
        LuaEngine.Module vungle = lua.require("plugin.tpnvunglefactory");
        LuaEngine.Module v1 = vungle.module("v1", "new");
        for (LuaEngine.Module network : Arrays.asList(v1, vungle.module("v2", "new"))) {
            lua.registerCallbacks(network);
            network.call("init", table("appId", "app", "placementIds", Arrays.asList("I", "R"), "incentivizedPlacementIds", Arrays.asList("R")));
        }
        lua.frame();
        v1.call("cacheIncentivized", "R");
        lua.frame();
        v1.call("showIncentivized", "R");
        lua.frame();
        assertTrue(String.join("\n", lua.log).contains("  callback v1 videoStarted()\n  callback v1 IncentivizedClosed(\"R\", true, true)\n  callback v1 videoEnded()"));
        // v2 never calls cacheIncentivized, yet R must be announced as available on it.
        assertTrue(lua.log.contains("  callback v2 IncentivizedAvailabilityChanged(\"R\", true)"));
    }
}
