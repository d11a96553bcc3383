/*
 * Exercises the AppLovin MAX network built from plugin.tpnapplovinfactory by module("max", "new"),
 * with its Lua callbacks recorded in lua.log. The tests pick ad unit names whose outcome they
 * expect. A plain unit loads and pays the reward, unknown-unit fails to load, skipped-unit closes
 * without the reward, and undisplayable-unit fails to display. Every check of the callbacks comes
 * after a lua.frame() call.
 */
package plugin.tpnapplovinfactory;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.LuaEngine;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdNetworkTest {
    private final LuaEngine lua = new LuaEngine();

    @Test
    public void aRewardedAdIsCachedAfterInitAndShownWithTheReward() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine.Module max = lua.require("plugin.tpnapplovinfactory").module("max", "new");
        lua.registerCallbacks(max);
        max.call("init", table("hasUserConsent", true));
        max.call("cacheIncentivized", "unit");
        lua.frame();
        max.call("cacheIncentivized", "unit");
        max.call("showIncentivized", "unit");
        max.call("cacheIncentivized", "unit");
        lua.frame();
        max.call("showIncentivized", "unit");
        lua.frame();
        // The log must show availability turning both false and true, and one close without the
        // reward and one with it. These contains checks do not tie each result to a particular
        // show.
        assertTrue(lua.log.contains("  callback max IncentivizedAvailabilityChanged(\"unit\", false)"));
        assertTrue(lua.log.contains("  callback max IncentivizedAvailabilityChanged(\"unit\", true)"));
        assertTrue(lua.log.contains("  callback max IncentivizedClosed(\"unit\", false, true)"));
        assertTrue(lua.log.contains("  callback max IncentivizedClosed(\"unit\", true, true)"));
    }

    @Test
    public void aSkippedRewardedAdAfterARewardedOneClosesWithoutTheReward() throws Exception {
        LuaEngine.Module max = initedNetwork();
        max.call("cacheIncentivized", "unit");
        max.call("cacheIncentivized", "skipped-unit");
        lua.frame();
        // A frame after each show keeps the two shows apart, and the reward earned by unit must
        // not carry over to skipped-unit.
        max.call("showIncentivized", "unit");
        lua.frame();
        max.call("showIncentivized", "skipped-unit");
        lua.frame();
        assertTrue(lua.log.contains("  callback max IncentivizedClosed(\"unit\", true, true)"));
        assertTrue(lua.log.contains("  callback max IncentivizedClosed(\"skipped-unit\", false, true)"));
    }

    @Test
    public void aReadyAdThatFailsToDisplayCloses() throws Exception {
        LuaEngine.Module max = initedNetwork();
        max.call("cacheIncentivized", "undisplayable-unit");
        // One unit is cached in both formats, and both shows share one frame. Each failed display
        // must still close its ad, and the interstitial does so through
        // InterstitialClosedCallback.
        max.call("cacheInterstitial", "undisplayable-unit");
        lua.frame();
        max.call("showIncentivized", "undisplayable-unit");
        max.call("showInterstitial", "undisplayable-unit");
        lua.frame();
        assertTrue(lua.log.contains("  callback max IncentivizedClosed(\"undisplayable-unit\", false, true)"));
        assertTrue(lua.log.contains("  callback max InterstitialClosedCallback(\"undisplayable-unit\")"));
    }

    @Test
    public void aZoneWhoseLoadFailedLoadsAgainWhenCachedAgain() throws Exception {
        LuaEngine.Module max = initedNetwork();
        max.call("cacheInterstitial", "unknown-unit");
        lua.frame();
        max.call("cacheInterstitial", "unknown-unit");
        lua.frame();
        // Both cache calls must report the unit unavailable, so a failed load must not stop a
        // second attempt.
        assertEquals(2, Collections.frequency(lua.log, "  callback max InterstitialAvailabilityChanged(\"unknown-unit\", false)"));
    }

    /**
     * Starts a GameActivity, builds the network, registers its callbacks and inits it with
     * consent. It then runs one frame so that the work queued by init has run before a test
     * caches.
     */
    private LuaEngine.Module initedNetwork() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine.Module max = lua.require("plugin.tpnapplovinfactory").module("max", "new");
        lua.registerCallbacks(max);
        max.call("init", table("hasUserConsent", true));
        lua.frame();
        return max;
    }
}
