/*
 * Exposes static entry points that let a Unity-side caller create, place, show, hide and load
 * banner ads by placement id, forwarding each one to XMediatorAds.Banner. Nearly every public call
 * is wrapped in a block handed to the main-thread executor and returns without waiting for it.
 * Creation records the activity weakly, builds the banner, then adds its view to the activity
 * content hidden, with FrameLayout params built from safe-area insets. Later show and setPosition
 * calls replace those params and make the view visible. Because getSafeInsets reads the stored
 * activity on API 28 and above, a create call must run before any positioning call.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.Banner
import com.weldedor.android.xmediator.api.XMediatorAds
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import kotlin.math.max

object BannerAdsProxy {

    /**
     * Pixel margins for each edge. Every field defaults to 0, and getSafeInsets returns that
     * all-zero value whenever insets can't be read.
     */
    private data class Insets(var top: Int = 0, var bottom: Int = 0, var left: Int = 0, var right: Int = 0)

    /**
     * Position codes sent by the caller. getLayoutParams treats any value other than
     * POSITION_BOTTOM as top.
     */
    private const val POSITION_TOP = 0
    private const val POSITION_BOTTOM = 1

    /**
     * Size codes sent by the caller. mapToBannerSize maps any unknown code to the phone size.
     */
    private const val SIZE_PHONE = 0
    private const val SIZE_TABLET = 1
    private const val SIZE_MREC = 2

    /**
     * Each create overwrites this, so insets are always read from the activity of the most recent
     * create. The reference is weak, so this object does not keep the activity alive.
     */
    private lateinit var activityRef: WeakReference<Activity>

    private var mainThreadExecutor: Executor = MainThreadExecutor
    private var backgroundThreadExecutor: Executor = BackgroundThreadExecutor

    @JvmStatic
    fun create(activity: Activity, placementId: String, size: Int, position: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            // The banner must exist before attachBanner runs, because attachBanner fetches its
            // view with getView and silently returns if there is none.
            XMediatorAds.Banner.create(placementId, mapToBannerSize(size))
            attachBanner(activity, placementId, position)
        }
    }

    @JvmStatic
    fun create(activity: Activity, placementId: String, size: Int, x: Int, y: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            XMediatorAds.Banner.create(placementId, mapToBannerSize(size))
            attachBanner(activity, placementId, x, y)
        }
    }

    @JvmStatic
    fun createAdaptive(activity: Activity, placementId: String, maxWidth: Int, position: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            // A negative maxWidth becomes null, meaning no limit: -1 gives null, while 320 is
            // passed on as 320.
            val size = Banner.Size.Adaptive.create(activity, if (maxWidth >= 0) maxWidth else null)
            XMediatorAds.Banner.create(placementId, size)
            attachBanner(activity, placementId, position)
        }
    }

    @JvmStatic
    fun createAdaptive(activity: Activity, placementId: String, maxWidth: Int, x: Int, y: Int) {
        runAsyncOnMainThread {
            activityRef = WeakReference(activity)
            val size = Banner.Size.Adaptive.create(activity, if (maxWidth >= 0) maxWidth else null)
            XMediatorAds.Banner.create(placementId, size)
            attachBanner(activity, placementId, x, y)
        }
    }

    // A negative max width means no limit.
    @JvmStatic
    fun createAdaptiveSize(activity: Activity, maxWidth: Int): Banner.Size =
        Banner.Size.Adaptive.create(activity, if (maxWidth >= 0) maxWidth else null)

    private fun attachBanner(activity: Activity, placementId: String, position: Int) {
        val view = XMediatorAds.Banner.getView(placementId) ?: return
        // The view starts hidden and only appears after show or setPosition sets it to VISIBLE.
        view.visibility = View.GONE

        // When the view already has a parent, for example after a second create for the same
        // placement, it is neither added again nor given another layout listener.
        if (view.parent == null) {
            activity.addContentView(view, getLayoutParams(position))
            activity.window.decorView.rootView.addOnLayoutChangeListener(
                BannerOnTopHierarchyLayoutChangeListener(view)
            )
        }
    }

    /**
     * Same flow as the position-based overload, but the view is anchored top-left at the x/y
     * offset in dp.
     */
    private fun attachBanner(activity: Activity, placementId: String, x: Int, y: Int) {
        val view = XMediatorAds.Banner.getView(placementId) ?: return
        view.visibility = View.GONE

        if (view.parent == null) {
            activity.addContentView(view, getLayoutParamsCustom(x, y))
            activity.window.decorView.rootView.addOnLayoutChangeListener(
                BannerOnTopHierarchyLayoutChangeListener(view)
            )
        }
    }

    @JvmStatic
    fun addListener(listener: UnityBannerAdsListener) {
        runAsyncOnMainThread {
            // Each call registers a new wrapper, so adding the same listener twice delivers every
            // event twice. Events are relayed through the background executor.
            XMediatorAds.Banner.addListener(BannerAdsBackgroundListener(listener, backgroundThreadExecutor))
        }
    }

    @JvmStatic
    fun show(placementId: String) {
        runAsyncOnMainThread {
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun show(placementId: String, position: Int) {
        runAsyncOnMainThread {
            // setPosition posts its own block through the executor, so the new params may be
            // applied after makeBannerVisible has run. setPosition also sets VISIBLE itself.
            setPosition(placementId, position)
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun show(placementId: String, x: Int, y: Int) {
        runAsyncOnMainThread {
            setPosition(placementId, x, y)
            makeBannerVisible(placementId)
        }
    }

    @JvmStatic
    fun hide(placementId: String) {
        runAsyncOnMainThread {
            // An unknown placement, or one with no view, is ignored.
            val view = XMediatorAds.Banner.getView(placementId) ?: return@runAsyncOnMainThread
            view.visibility = View.GONE
        }
    }

    @JvmStatic
    fun load(placementId: String) {
        runAsyncOnMainThread {
            XMediatorAds.Banner.load(placementId)
        }
    }

    @JvmStatic
    fun setAdSpace(placementId: String, adSpace: String?) {
        runAsyncOnMainThread {
            XMediatorAds.Banner.setAdSpace(placementId, adSpace)
        }
    }

    @JvmStatic
    fun setPosition(placementId: String, position: Int) {
        runAsyncOnMainThread {
            val view = XMediatorAds.Banner.getView(placementId) ?: return@runAsyncOnMainThread
            // New params are built each time, so the insets are re-read on every reposition.
            view.layoutParams = getLayoutParams(position)
            view.visibility = View.VISIBLE
        }
    }

    @JvmStatic
    fun setPosition(placementId: String, x: Int, y: Int) {
        runAsyncOnMainThread {
            val view = XMediatorAds.Banner.getView(placementId) ?: return@runAsyncOnMainThread
            view.layoutParams = getLayoutParamsCustom(x, y)
            view.visibility = View.VISIBLE
        }
    }

    private fun makeBannerVisible(placementId: String) {
        XMediatorAds.Banner.getView(placementId)?.visibility = View.VISIBLE
    }

    private fun mapToBannerSize(size: Int) = when (size) {
        SIZE_PHONE -> Banner.Size.Phone
        SIZE_TABLET -> Banner.Size.Tablet
        SIZE_MREC -> Banner.Size.Mrec
        else -> Banner.Size.Phone
    }

    private fun getLayoutParams(position: Int): FrameLayout.LayoutParams {
        val insets = getSafeInsets()
        val statusBarHeight = insets.top
        val navigationBarHeight = insets.bottom
        val displayCutoutLeft = insets.left
        val displayCutoutRight = insets.right

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        // For example, position 1 gives BOTTOM|CENTER_HORIZONTAL, while 0 or 5 give
        // TOP|CENTER_HORIZONTAL.
        layoutParams.gravity = if (position == POSITION_BOTTOM) {
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        } else {
            Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }

        // From API 35 only the anchored edge gets a vertical margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (position == POSITION_BOTTOM) {
                layoutParams.bottomMargin = navigationBarHeight
                layoutParams.topMargin = 0
            } else {
                layoutParams.topMargin = statusBarHeight
                layoutParams.bottomMargin = 0
            }
        } else {
            // Below API 35 both vertical margins are set whatever the anchor. Here the insets come
            // only from the display cutout, because getSafeInsets reads system bars only on API 35
            // and above.
            layoutParams.topMargin = statusBarHeight
            layoutParams.bottomMargin = navigationBarHeight
        }

        layoutParams.leftMargin = displayCutoutLeft
        layoutParams.rightMargin = displayCutoutRight

        return layoutParams
    }

    private fun getLayoutParamsCustom(x: Int, y: Int): FrameLayout.LayoutParams {
        val insets = getSafeInsets()
        val statusBarHeight = insets.top
        val navigationBarHeight = insets.bottom
        val displayCutoutLeft = insets.left
        val displayCutoutRight = insets.right

        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        layoutParams.gravity = Gravity.TOP or Gravity.LEFT

        // Converts dp to pixels and truncates: x = 10 at density 2.75 gives 27.5, which becomes
        // 27.
        val leftMargin = x.toPx().toInt()
        val topMargin = y.toPx().toInt()

        // The inset is a floor, not an offset: x = 0 with a 30 px left cutout gives a margin of
        // 30, while x = 50 dp stays at 50 dp in pixels.
        layoutParams.leftMargin = max(leftMargin, displayCutoutLeft)
        layoutParams.topMargin = max(topMargin, statusBarHeight)
        layoutParams.rightMargin = displayCutoutRight
        layoutParams.bottomMargin = navigationBarHeight

        return layoutParams
    }

    private fun getSafeInsets(): Insets {
        // Before API 28 there is no display cutout information, so every margin becomes 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return Insets()
        }
        // If the activity has been collected, the result is zero insets rather than a failure.
        val activity = activityRef.get()
            ?: return Insets()
        val window = activity.window
        val decorView = window.decorView
        // rootWindowInsets is null until the decor view is attached to a window.
        val rootWindowInsets = decorView.rootWindowInsets ?: return Insets()
        val safeInsets = Insets()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val systemBars = rootWindowInsets.getInsets(WindowInsets.Type.systemBars())
            val navigationBars = rootWindowInsets.getInsets(WindowInsets.Type.navigationBars())
            val statusBars = rootWindowInsets.getInsets(WindowInsets.Type.statusBars())

            // Takes the larger value per edge across the overlapping inset types.
            safeInsets.top = max(systemBars.top, statusBars.top)
            safeInsets.left = max(systemBars.left, navigationBars.left)
            safeInsets.bottom = max(systemBars.bottom, navigationBars.bottom)
            safeInsets.right = max(systemBars.right, navigationBars.right)
        }

        // Cutout safe insets are combined with the bar insets by taking the per-edge maximum, so
        // the margin clears both.
        val displayCutout = rootWindowInsets.displayCutout
        displayCutout?.let {
            safeInsets.top = max(safeInsets.top, it.safeInsetTop)
            safeInsets.left = max(safeInsets.left, it.safeInsetLeft)
            safeInsets.bottom = max(safeInsets.bottom, it.safeInsetBottom)
            safeInsets.right = max(safeInsets.right, it.safeInsetRight)
        }

        return safeInsets
    }

    @JvmStatic
    fun isReady(placementId: String): Boolean =
        XMediatorAds.Banner.isReady(placementId)

    private fun runAsyncOnMainThread(block: () -> Unit) {
        // Every UI-touching call goes through here and returns before the block runs.
        mainThreadExecutor.execute(block)
    }

    /**
     * Uses the system display metrics, not the activity's resources, to get the density.
     */
    private fun Int.toPx(): Float = this.toFloat() * Resources.getSystem().displayMetrics.density
}
