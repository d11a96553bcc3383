/*
 * Drives every Lua plugin from Java the way a game's Lua code would, in one Robolectric test: it
 * sets up the game activity from a launch intent, then runs the ad networks, the networking and
 * web view plugins against a local HTTP server, analytics, and the Firebase plugins, in that
 * order. All sections share one LuaEngine, so its printed log and its place in the device log
 * carry from one section to the next. Calls are synchronous, but callbacks that plugins post to
 * the main thread print only when lua.frame() or lua.waitFor() runs the main looper.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.StringJoiner;

import plugin.firebase_messaging.InAppMessageButtonListener;
import plugin.firebase_messaging.MessageListenerService;

import static engine.LuaEngine.table;

/**
 * The engine's part for the Lua plugins: it starts the game activity, requires each plugin, calls
 * its functions as a game's Lua code would, and prints each call, what it returned and which Lua
 * callbacks fired. Run it with: mvn -q test -Dtest=EngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Shared by every section, so printLogs in a later section only shows device log lines written
     * since the previous printLogs call.
     */
    private final LuaEngine lua = new LuaEngine();

    @Test
    public void run() throws Exception {
        // The game was opened by a dynamic link, which carries its deep link in the "link" parameter.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.page.link/?link=https%3A%2F%2Fgame.example%2Flevel%2F3"));
        // setup() takes the activity through its start-up lifecycle before any plugin is required;
        // later sections use it for its cache directory and content view, and to read the
        // activities it starts.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();
        adNetworks();
        // The server is only needed by the networking and web view sections, so it is closed
        // before the analytics and Firebase sections run.
        try (LocalHttpServer server = new LocalHttpServer()) {
            networking(server, activity);
            webView(server, activity);
        }
        singular();
        firebase(activity);
    }

    private void adNetworks() throws Exception {
        System.out.println("-- AppLovin MAX");
        // Calls the factory's "new" and keeps the returned network table under the label
        // "appLovin", which prefixes every printed call and callback label.
        LuaEngine.Module appLovin = lua.require("plugin.tpnapplovinfactory").module("appLovin", "new");
        // Callbacks are registered before init, so any callback fired from init or caching is
        // printed with this network's label.
        lua.registerCallbacks(appLovin);
        appLovin.call("init", table("hasUserConsent", true));
        appLovin.call("cacheInterstitial", "inter-unit");
        // Runs what the cache call posted to the main thread, so its callbacks print before the
        // next call.
        lua.frame();
        appLovin.call("cacheIncentivized", "rewarded-unit");
        // Called before any frame runs, so whatever cacheIncentivized posted to the main thread
        // has not run yet when the show is asked for.
        appLovin.call("showIncentivized", "rewarded-unit");
        lua.frame();
        play(appLovin, "inter-unit", "rewarded-unit");

        System.out.println("-- Vungle (two networks made by new)");
        LuaEngine.Module vungle = lua.require("plugin.tpnvunglefactory");
        LuaEngine.Module vungle1 = vungle.module("vungle1", "new");
        LuaEngine.Module vungle2 = vungle.module("vungle2", "new");
        // Both tables made by "new" get their own callbacks and the same init table, but only
        // vungle1 then plays ads.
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
        // The first init lacks sdkKey and the second supplies it, so both results are printed side
        // by side.
        tapjoy.call("init", table("sdkKey", "tapjoy-key", "hasUserConsent", true));
        lua.frame();
        play(tapjoy, "menu", "coins");
    }

    private void networking(LocalHttpServer server, GameActivity activity) throws Exception {
        System.out.println("-- Networking, with the local server at " + server.url("/"));
        LuaEngine.Module networking = lua.require("plugin.tpnnetworking");
        // The response arrives on another thread, so waitFor runs frames until this request's
        // callback line appears in the log.
        networking.call("request", server.url("/hello"), "GET", lua.callback("hello"));
        lua.waitFor("callback hello(");
        networking.call("request", server.url("/echo"), "POST", lua.callback("echo"),
                table("headers", table("X-Game", "example"), "body", "score=42"));
        lua.waitFor("callback echo(");
        File file = new File(activity.getCacheDir(), "download.bin");
        // "progress" asks for progress callbacks under the same function; waitFor below needs
        // "ended" in the same line, so it skips earlier progress lines and waits for the finished
        // download.
        networking.call("request", server.url("/file"), "GET", lua.callback("download"),
                table("progress", "download", "response", table("filename", file.getPath())));
        lua.waitFor("callback download(", "ended");
        // The length is read after waitFor, once the download has ended.
        System.out.println("  " + file + " holds " + file.length() + " bytes");
        // The returned request id is what cancel takes; /slow answers only after two seconds, so
        // the cancel comes first, and waitFor then waits up to ten seconds for whatever callback
        // the cancel produces.
        Object requestId = networking.call("request", server.url("/slow"), "GET", lua.callback("slow"));
        networking.call("cancel", requestId);
        lua.waitFor("callback slow(");
        lua.printLogs("FirebasePerformance");
    }

    private void webView(LocalHttpServer server, GameActivity activity) throws Exception {
        System.out.println("-- Web view over the game view");
        ViewGroup gameView = activity.getContentView();
        LuaEngine.Module webView = lua.require("plugin.tpnwebview");
        // Position 10,20 and size 300x400 go in as the first four arguments; the callback is later
        // called with page events.
        webView.call("newWebView", 10, 20, 300, 400, lua.callback("pageStarted"), table("x", 0, "y", 0));
        System.out.println("  game view holds " + describe(gameView));
        webView.call("webViewLoadRequest", server.url("/page.html"));
        // Assumes the plugin added the web view as the game view's first child.
        WebView view = (WebView) gameView.getChildAt(0);
        // Robolectric's WebView loads no page: the example tells the plugin that the page starts, as a WebView would.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        // Runs what onPageStarted posted, so the pageStarted callback prints.
        lua.frame();
        webView.call("webViewSetBoundingBox", 0, 0, 200, 150);
        System.out.println("  game view holds " + describe(gameView));
        webView.call("webViewRemoveSelf");
        System.out.println("  game view holds " + describe(gameView));
    }

    /**
     * Lists each child as class, position and layout size; a child at x 10, y 20 with layout 300
     * by 400 prints as "WebView at 10.0,20.0 size 300x400", the position being a float and a
     * layout size of -1 or -2 meaning match or wrap parent.
     */
    private static String describe(ViewGroup group) {
        StringJoiner views = new StringJoiner(", ", "[", "]");
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            views.add(view.getClass().getSimpleName() + " at " + view.getX() + "," + view.getY() + " size "
                    + view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        }
        return views.toString();
    }

    private void singular() throws Exception {
        System.out.println("-- Singular");
        LuaEngine.Module singular = lua.require("plugin.tpnsingular");
        singular.call("init", "api-key", "api-secret");
        singular.call("setUserId", "player-1");
        singular.call("logEvent", "level_up", table("level", 3, "mode", "hard"));
        singular.call("logPurchase", "gems_100", 4.99, "USD");
        // The event logged after unsetUserId shows what is sent once no user id is set.
        singular.call("unsetUserId");
        singular.call("logEvent", "logout", table());
        // Prints what the analytics plugin wrote to the device log under its tag during these
        // calls.
        lua.printLogs("Singular");
    }

    private void firebase(GameActivity activity) throws Exception {
        System.out.println("-- Firebase dynamic links");
        LuaEngine.Module dynamicLinks = lua.require("plugin.firebase_dynamiclinks");
        dynamicLinks.call("init", lua.callback("deepLink"));
        dynamicLinks.call("fetchDeeplink");
        // Runs what fetchDeeplink posted, so the deepLink callback prints with whatever link the
        // plugin reports.
        lua.frame();

        System.out.println("-- Firebase messaging, with Swrve");
        LuaEngine.Module messaging = lua.require("plugin.firebase_messaging");
        messaging.call("init");
        messaging.call("setInAppMessageCallback", lua.callback("inAppMessage"));
        // Swrve calls the button listener when the user taps an in-app message's custom button.
        new InAppMessageButtonListener().onAction("{\"url\": \"https://game.example/offer\"}");
        // Runs what onAction posted, so the inAppMessage callback prints before the started
        // activity is read.
        lua.frame();
        // Returns null if the plugin started no activity, and the next line would then throw.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started " + started.getAction() + " " + started.getData());
        // Firebase Cloud Messaging starts the push service with a silent Swrve push, and with a new token.
        Robolectric.buildService(MessageListenerService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("_sp", "push-7").putExtra("_s.SilentPayload", "{\"gift\": \"coins\"}")).create().startCommand(0, 1);
        // Reads the task's result at once, which holds only if the instance id task has already
        // completed.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        Robolectric.buildService(MessageListenerService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", token)).create().startCommand(0, 2);
        lua.frame();
        // Prints what the push service and Swrve wrote under these tags, including anything from
        // both service starts.
        lua.printLogs("FirebaseAnalytics", "SwrveSDK", "TPNEnvironment");

        System.out.println("-- Firebase performance monitoring");
        LuaEngine.Module performance = lua.require("plugin.firebase_performance_monitoring");
        performance.call("startTrace", "level_load");
        performance.call("setAttribute", "level_load", "level", "3");
        performance.call("incrementMetric", "level_load", "assets", 12);
        // Moves the Robolectric clock 250 ms forward so the trace stopped next spans a measurable
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        performance.call("stopTrace", "level_load");
        // The trace is already stopped here, so this second stopTrace and the stopTraceIfExists
        // after it print how the plugin treats a trace that no longer runs.
        performance.call("stopTrace", "level_load");
        performance.call("stopTraceIfExists", "level_load");
        lua.printLogs("FirebasePerformance");

        System.out.println("-- Firebase Crashlytics");
        LuaEngine.Module crashlytics = lua.require("plugin.crashlytics");
        // Each stack frame is a table of location, file and line, pushed as a Lua array of tables
        // in this order.
        crashlytics.call("recordError", "attempt to index a nil value (field 'target')", Arrays.asList(
                table("location", "function 'Enemy:update'", "file", "enemy.lua", "line", 42),
                table("location", "main chunk", "file", "main.lua", "line", 7)));
        // An empty frame list is pushed as an empty Lua table.
        crashlytics.call("recordError", "out of memory", Arrays.asList());
        lua.printLogs("FirebaseCrashlytics");
    }

    /** Show with nothing cached, then cache, ready and show, of an interstitial and of a rewarded ad. */
    private void play(LuaEngine.Module network, String interstitialZone, String rewardedZone) {
        // Nothing has been cached for these zones yet, so both shows are expected to find no ad.
        network.call("showInterstitial", interstitialZone);
        network.call("showIncentivized", rewardedZone);
        lua.frame();
        network.call("cacheInterstitial", interstitialZone);
        network.call("cacheIncentivized", rewardedZone);
        lua.frame();
        // Its result is printed by call, showing whether the cache callbacks marked the zone
        // ready.
        network.call("hasInterstitialReady", interstitialZone);
        network.call("showInterstitial", interstitialZone);
        network.call("showIncentivized", rewardedZone);
        lua.frame();
    }
}
