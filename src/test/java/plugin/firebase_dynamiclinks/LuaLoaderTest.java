/*
 * Tests that the dynamic links plugin hands the launch intent's deep link to Lua exactly once. The
 * game activity is started with a link intent, and the Lua callback is registered through init.
 * fetchDeeplink is then called twice, with a Lua frame after each call. The callback line must
 * appear once in the Lua log, with the decoded inner link.
 */
package plugin.firebase_dynamiclinks;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import engine.LuaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    @Test
    public void theLaunchIntentsDeepLinkReachesTheCallbackOnce() throws Exception {
        // The inner link is percent-encoded in the link query parameter; the callback must receive
        // it decoded.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.page.link/?link=https%3A%2F%2Fgame.example%2Fgift"));
        Robolectric.buildActivity(GameActivity.class, launch).setup();
        LuaEngine lua = new LuaEngine();
        LuaEngine.Module dynamicLinks = lua.require("plugin.firebase_dynamiclinks");
        dynamicLinks.call("init", lua.callback("link"));
        dynamicLinks.call("fetchDeeplink");
        lua.frame();
        // A second fetch after the first frame must not call the callback again.
        dynamicLinks.call("fetchDeeplink");
        lua.frame();
        assertEquals(1, lua.log.stream().filter(line -> line.equals("  callback link(\"https://game.example/gift\")")).count());
    }
}
