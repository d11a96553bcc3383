/*
 * Shows one WebView over the game's content view and drives it from Lua: create (replacing any
 * existing view), load a URL, move or resize, and remove. The view, its optional close button and
 * the Lua callback are held in fields. Every view change runs in a runnable posted to the UI
 * thread, so Lua requests take effect in the order they were made. The close button and
 * `webViewRemoveSelf` share one teardown path that clears the fields, and later requests then find
 * no view and are dropped. A custom WebViewClient reports each page start to the Lua callback and
 * routes "intent:" links to an app, a fallback URL or the store.
 */
package plugin.tpnwebview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.tapps.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.net.URISyntaxException;

import org.love2d.android.GameActivity;

import plugin.tpnlibrarybase.LuaCallback;

public class LuaLoader implements JavaFunction {

    private ImageButton imageButton = null;
    /**
     * Non-null only between a `newWebView` runnable and a teardown; the load and bounding-box
     * runnables check it before acting.
     */
    private WebView webView = null;
    /**
     * Set on the Lua thread in `newWebView` and cleared on the UI thread at teardown;
     * `MyWebViewClient` calls it for each page start.
     */
    private LuaCallback callback = null;

    @Override
    public int invoke(LuaState L) {

        return L.pushModuleTable(new ModuleFunction[]{
                new ModuleFunction("newWebView", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return newWebView(L);
                    }
                }),
                new ModuleFunction("webViewLoadRequest", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return webViewLoadRequest(L);
                    }
                }),
                new ModuleFunction("webViewRemoveSelf", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return webViewRemoveSelf(L);
                    }
                }),
                new ModuleFunction("webViewSetBoundingBox", new JavaFunction() {
                    public int invoke(final LuaState L) {
                        return webViewSetBoundingBox(L);
                    }
                }),
        });
    }

    /**
     * Lua: `newWebView(x, y, width, height, listener, buttonPos)`. `buttonPos` is read as a Bundle
     * whose x and y place the close button.
     */
    private int newWebView(final LuaState L) {

        final float x = (float) L.checkNumber(1);
        final float y = (float) L.checkNumber(2);
        final int width = L.checkInteger(3);
        final int height = L.checkInteger(4);
        // The callback is stored immediately, before the UI runnable runs.
        callback = LuaCallback.fromLua(L, 5);
        final Bundle bundle = L.checkBundle(6);

        TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameActivity activity = TPNEnvironment.getActivity();
                // A view left from an earlier newWebView is taken down first, with its button.
                if (webView != null) {
                    activity.getContentView().removeView(webView);
                    activity.getContentView().removeView(imageButton);
                    webView.destroy();
                }
                webView = new WebView(activity);

                RelativeLayout.LayoutParams lp;
                // Full screen is used only when both sizes are negative, and then x and y are
                // ignored. A single -1 or -2 is passed through, and Android reads it as
                // MATCH_PARENT or WRAP_CONTENT for that dimension.
                if (width < 0 && height < 0) {
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                } else {
                    lp = new RelativeLayout.LayoutParams(width, height);
                    webView.setX(x);
                    webView.setY(y);
                }

                webView.setLayoutParams(lp);
                webView.getSettings().setJavaScriptEnabled(true);

                activity.getContentView().addView(webView);

                // A missing key reads as 0.0, which selects the default position below. A negative
                // coordinate means no close button.
                int buttonTop = (int) Math.round(bundle.getDouble("y"));
                int buttonLeft = (int) Math.round(bundle.getDouble("x"));

                if (buttonTop >= 0 && buttonLeft >= 0) {
                    imageButton = new ImageButton(activity);
                    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // The button is 5% of the display height. On a 1080×1920 display, `imageSize`
                    // is 54, a top of 0 becomes round(54 − 27) = 27, and a left of 0 becomes
                    // round(19.2) = 19. The bitmap is capped at 105 px.
                    int imageSize = Math.round(size.y * 0.05f);
                    buttonTop = buttonTop == 0 ? Math.round(size.y * 0.05f - imageSize * 0.5f) : buttonTop;
                    buttonLeft = buttonLeft == 0 ? Math.round(size.x * 0.02f) : buttonLeft;
                    Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.btn_close);
                    Bitmap icon = Bitmap.createScaledBitmap(src, Math.min(105, imageSize), Math.min(105, imageSize), false);
                    imageButton.setImageBitmap(icon);
                    imageButton.setBackgroundColor(Color.TRANSPARENT);
                    imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dispatchWebViewDestroy();
                        }
                    });

                    // The margins place the button at (left, top) inside the content view.
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = Math.round(buttonLeft);
                    lp.topMargin = Math.round(buttonTop);
                    imageButton.setLayoutParams(lp);
                    imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageButton.setAdjustViewBounds(true);

                    // It is added after the WebView, so it is drawn above it.
                    activity.getContentView().addView(imageButton);
                }

                webView.setWebChromeClient(new WebChromeClient());
                // `MyWebViewClient` reports page starts to the Lua callback and handles "intent:"
                // links.
                webView.setWebViewClient(new MyWebViewClient());
            }
        });

        return 1;
    }

    private int webViewLoadRequest(final LuaState L) {

        // Lua: `webViewLoadRequest(url)`.
        final String url = L.checkString(1);

        TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted runnables run in order, so a load requested right after newWebView runs
                // after the view exists. Before any newWebView, or once the view is closed, the
                // request is dropped.
                if (webView == null) {
                    return;
                }
                // Uses a hardware layer on KitKat and later, and a software layer on older
                // releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                webView.loadUrl(url);
            }
        });

        return 1;
    }

    /**
     * Takes no Lua arguments and uses the same teardown as the close button.
     */
    private int webViewRemoveSelf(LuaState L) {

        dispatchWebViewDestroy();

        return 1;
    }

    /**
     * Called from the Lua thread and from the button's click handler; the work is posted to the UI
     * thread either way. The null check makes repeated calls do nothing.
     */
    private void dispatchWebViewDestroy() {

        TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    TPNEnvironment.getActivity().getContentView().removeView(webView);
                    TPNEnvironment.getActivity().getContentView().removeView(imageButton);
                    webView.destroy();
                    webView = null;
                    callback = null;
                }
            }
        });
    }

    /**
     * Lua: `webViewSetBoundingBox(x, y, width, height)`. Sizes go straight into LayoutParams, so
     * there is no both-negative full-screen case here; -1 and -2 still mean MATCH_PARENT and
     * WRAP_CONTENT.
     */
    private int webViewSetBoundingBox(LuaState L) {

        final float x = (float) L.checkNumber(1);
        final float y = (float) L.checkNumber(2);
        final int width = L.checkInteger(3);
        final int height = L.checkInteger(4);

        TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the view is closed there is nothing to place.
                if (webView == null) {
                    return;
                }
                webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                webView.setX(x);
                webView.setY(y);
            }
        });

        return 1;
    }

    private class MyWebViewClient extends WebViewClient {

        public MyWebViewClient() {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            // Every page start, including redirects and fallback loads, sends the URL to the Lua
            // callback.
            callback.invokeWithLove(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Only "intent:" URLs are handled here. Returning false for others lets the WebView
            // load them itself.
            if (url.startsWith("intent:")) {

                try {

                    final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Requiring BROWSABLE and clearing the component and selector means the intent
                    // can resolve only to activities that accept browsable links, not to a
                    // component the page names.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    final String fallbackUrl = intent.getStringExtra("browser_fallback_url");

                    // The fallback order is: an installed app, then the page's
                    // browser_fallback_url in this view, then the store page for the intent's
                    // package. The close button is removed by the branch that applies. If none
                    // applies, the link is dropped and the view keeps its page and button.
                    if (intent.resolveActivity(TPNEnvironment.getActivity().getPackageManager()) != null) {
                        TPNEnvironment.getActivity().getContentView().removeView(imageButton);
                        TPNEnvironment.getActivity().startActivity(intent);
                        return true;
                    }

                    if (fallbackUrl != null) {
                        TPNEnvironment.getActivity().getContentView().removeView(imageButton);
                        view.loadUrl(fallbackUrl);
                        return true;
                    }

                    final PackageManager packageManager = TPNEnvironment.getActivity().getPackageManager();
                    // Built even when the intent has no package; the next check requires a package
                    // before this intent is used.
                    final Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + intent.getPackage()));

                    if (intent.getPackage() != null && marketIntent.resolveActivity(packageManager) != null) {
                        TPNEnvironment.getActivity().getContentView().removeView(imageButton);
                        TPNEnvironment.getActivity().startActivity(marketIntent);
                        return true;
                    }
                    return true;
                } catch (URISyntaxException exception) {
                    // A malformed intent URI returns false, so the WebView tries to load it as is.
                    return false;
                }
            }

            return false;
        }
    }
}
