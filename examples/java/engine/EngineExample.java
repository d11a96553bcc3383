package engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static engine.LuaEngine.table;

/**
 * The engine's part for the Lua plugins: it starts the game activity, requires each plugin, calls
 * its functions as a game's Lua code would, and prints each call, what it returned and which Lua
 * callbacks fired. Run it with: mvn -q test -Dtest=EngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    private final LuaEngine lua = new LuaEngine();

    @Test
    public void adNetworks() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();

        System.out.println("-- AppLovin MAX");
        LuaEngine.Module appLovin = lua.require("plugin.tpnapplovinfactory").module("appLovin", "new");
        lua.registerCallbacks(appLovin);
        appLovin.call("init", table("hasUserConsent", true));
        appLovin.call("cacheInterstitial", "inter-unit");
        lua.frame();
        appLovin.call("cacheIncentivized", "rewarded-unit");
        appLovin.call("showIncentivized", "rewarded-unit");
        lua.frame();
        play(appLovin, "inter-unit", "rewarded-unit");

        System.out.println("-- Vungle (two networks made by new)");
        LuaEngine.Module vungle = lua.require("plugin.tpnvunglefactory");
        LuaEngine.Module vungle1 = vungle.module("vungle1", "new");
        LuaEngine.Module vungle2 = vungle.module("vungle2", "new");
        for (LuaEngine.Module network : Arrays.asList(vungle1, vungle2)) {
            lua.registerCallbacks(network);
            network.call("init", table("appId", "vungle-app", "hasUserConsent", false,
                    "placementIds", Arrays.asList("INTER-1", "REWARD-1"), "incentivizedPlacementIds", Arrays.asList("REWARD-1")));
        }
        lua.frame();
        play(vungle1, "INTER-1", "REWARD-1");

        System.out.println("-- HyprMX");
        LuaEngine.Module hyprmx = lua.require("plugin.tpnhyprmx");
        lua.registerCallbacks(hyprmx);
        hyprmx.call("init", table("appId", "distributor-1", "userId", "player-1", "hasUserConsent", true));
        lua.frame();
        play(hyprmx, "menu", "coins");

        System.out.println("-- Tapjoy");
        LuaEngine.Module tapjoy = lua.require("plugin.tpntapjoy");
        lua.registerCallbacks(tapjoy);
        tapjoy.call("init", table("hasUserConsent", true));
        tapjoy.call("init", table("sdkKey", "tapjoy-key", "hasUserConsent", true));
        lua.frame();
        play(tapjoy, "menu", "coins");
    }

    /** Show with nothing cached, then cache, ready and show, of an interstitial and of a rewarded ad. */
    private void play(LuaEngine.Module network, String interstitialZone, String rewardedZone) {
        network.call("showInterstitial", interstitialZone);
        network.call("showIncentivized", rewardedZone);
        lua.frame();
        network.call("cacheInterstitial", interstitialZone);
        network.call("cacheIncentivized", rewardedZone);
        lua.frame();
        network.call("hasInterstitialReady", interstitialZone);
        network.call("showInterstitial", interstitialZone);
        network.call("showIncentivized", rewardedZone);
        lua.frame();
    }
}
