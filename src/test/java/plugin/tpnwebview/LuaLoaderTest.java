/*
 * Tests the webview plugin inside a started GameActivity's content view, where newWebView is
 * expected to add the WebView as child 0 and a close button as child 1. Page starts are fed to the
 * plugin's WebViewClient by hand through Robolectric's shadow. The callbacks they cause appear in
 * lua.log after a frame.
 */
package plugin.tpnwebview;

import static engine.LuaEngine.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.naef.jnlua.LuaRuntimeException;

import engine.LuaEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    private final LuaEngine lua = new LuaEngine();

    @Test
    public void aFullScreenWebViewReportsPageStartsAndClosesOnItsButton() throws Exception {
        ViewGroup gameView = Robolectric.buildActivity(GameActivity.class).setup().get().getContentView();
        LuaEngine.Module webView = lua.require("plugin.tpnwebview");
        // A width and height of -1 are expected to make the view fill its parent, as the
        // MATCH_PARENT check below confirms.
        webView.call("newWebView", 5, 5, -1, -1, lua.callback("started"), table("x", 0, "y", 0));
        webView.call("webViewLoadRequest", "https://game.example/news");
        WebView view = (WebView) gameView.getChildAt(0);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        // Robolectric renders no page, so onPageStarted is called directly with the last URL the
        // view was asked to load.
        shadowOf(view).getWebViewClient().onPageStarted(view, shadowOf(view).getLastLoadedUrl(), null);
        lua.frame();
        assertTrue(lua.log.contains("  callback started(\"https://game.example/news\")"));
        // Clicking child 1, the close button, must remove both views from the content view.
        gameView.getChildAt(1).performClick();
        assertEquals(0, gameView.getChildCount());

        // A new web view made after the close must still be added. With x=-1 only one child is
        // expected, while x=0, y=0 gives two in the other tests.
        webView.call("newWebView", 0, 0, 100, 100, lua.callback("started"), table("x", -1));
        assertEquals(1, gameView.getChildCount());
    }

    @Test
    public void callsAfterTheButtonClosedTheViewDoNothing() throws Exception {
        ViewGroup gameView = Robolectric.buildActivity(GameActivity.class).setup().get().getContentView();
        LuaEngine.Module webView = lua.require("plugin.tpnwebview");
        webView.call("newWebView", 0, 0, 100, 100, lua.callback("started"), table("x", 0, "y", 0));
        gameView.getChildAt(1).performClick();
        // The view is already gone, so these calls must return normally instead of raising Lua
        // errors.
        assertFalse(webView.call("webViewSetBoundingBox", 0, 0, 50, 50) instanceof LuaRuntimeException);
        assertFalse(webView.call("webViewLoadRequest", "https://game.example/news") instanceof LuaRuntimeException);
    }

    @Test
    public void anIntentLinkThatNothingHandlesKeepsThePageAndTheCloseButton() throws Exception {
        ViewGroup gameView = Robolectric.buildActivity(GameActivity.class).setup().get().getContentView();
        lua.require("plugin.tpnwebview").call("newWebView", 0, 0, 100, 100, lua.callback("started"), table("x", 0, "y", 0));
        WebView view = (WebView) gameView.getChildAt(0);
        // The client must claim the intent URL by returning true, and because nothing resolves it,
        // both the page and the close button stay.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals(2, gameView.getChildCount());
    }
}
