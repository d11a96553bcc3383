/*
 * Tests the Tapjoy plugin through its Lua module, with callbacks recorded in lua.log. The watch
 * helper runs the whole rewarded flow of init, cache and show, with a frame after each step. A
 * placement named skipped-coins is expected to close without the reward, and coins with it.
 */
package plugin.tpntapjoy;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.naef.jnlua.LuaRuntimeException;

import engine.LuaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private final LuaEngine lua = new LuaEngine();

    @Test
    public void initNeedsAnSdkKeyAndAWatchedVideoClosesWithTheReward() throws Exception {
        LuaEngine.Module tapjoy = tapjoy();
        // Init without an sdkKey must return a Lua error, and watch then inits correctly with a
        // key.
        assertTrue(tapjoy.call("init", table("hasUserConsent", true)) instanceof LuaRuntimeException);
        watch(tapjoy, "coins");
        assertTrue(lua.log.contains("  callback plugin.tpntapjoy IncentivizedAvailabilityChanged(\"coins\", true)"));
        assertTrue(lua.log.contains("  callback plugin.tpntapjoy IncentivizedClosed(\"coins\", true, true)"));
    }

    @Test
    public void withheldConsentIsSentForAUserSubjectToGdpr() throws Exception {
        tapjoy().call("init", table("sdkKey", "key", "hasUserConsent", false));
        // hasUserConsent=false must reach the connect call as consent 0, with the user marked as
        // subject to GDPR, as the first Tapjoy log line shows.
        assertEquals("connect with user consent 0, subject to GDPR true", ShadowLog.getLogsForTag("Tapjoy").get(0).msg);
    }

    @Test
    public void aVideoDismissedBeforeItsEndClosesWithoutTheReward() throws Exception {
        watch(tapjoy(), "skipped-coins");
        assertTrue(lua.log.contains("  callback plugin.tpntapjoy IncentivizedClosed(\"skipped-coins\", false, true)"));
    }

    /**
     * Starts a GameActivity before the module is required, and registers the module's callbacks so
     * they show up in lua.log.
     */
    private LuaEngine.Module tapjoy() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        LuaEngine.Module tapjoy = lua.require("plugin.tpntapjoy");
        lua.registerCallbacks(tapjoy);
        return tapjoy;
    }

    /** Inits with a key, then caches the placement and shows it once it is ready. */
    private void watch(LuaEngine.Module tapjoy, String placement) {
        tapjoy.call("init", table("sdkKey", "key"));
        lua.frame();
        tapjoy.call("cacheIncentivized", placement);
        lua.frame();
        tapjoy.call("showIncentivized", placement);
        lua.frame();
    }
}
