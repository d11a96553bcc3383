/*
 * Places a mediation banner view over an Activity's content, keeps it inside the window's safe
 * area, and forwards the banner's events to a UnityBannerListener. Every public call except
 * isReady hands its work to the main-thread executor, and listener callbacks are moved to the
 * background executor. One of the create overloads must have run before the other calls, since it
 * initializes the lateinit banner and activity reference they read. The public calls, the load
 * callback and a root-view layout listener share the placement state (mode, x, y, hidden), and
 * each repositioning rebuilds the layout params from that state and the current insets.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity
import android.content.res.Resources
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.view.Gravity
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toInstancesDtoArray
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults
import com.drabenex.xmediator.core.api.entities.ShowError
import com.weldedor.android.xmediator.unityproxy.banner.ensureIsOnTop
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Both executors can be injected, which decides the threads that run UI work and listener
 * callbacks.
 */
@Suppress("TooManyFunctions")
class Banner(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    /**
     * Atomic and checked first in hide, show, setPosition, setAdSpace, destroy, onLoaded and the
     * layout listener; once destroy sets it, those paths do nothing.
     */
    private val destroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set by hide and cleared by create and every show; while true, layout changes and onLoaded
     * neither reveal nor reposition the view.
     */
    private var hidden: Boolean = false
    /**
     * Held weakly, so once the Activity is collected safeInsets falls back to zero insets and
     * destroy skips the listener removal.
     */
    private lateinit var activityRef: WeakReference<Activity>
    /**
     * Holds one of the POSITION_* codes; any value other than BOTTOM or CUSTOM is laid out as top.
     */
    private var position: Int = POSITION_TOP
    private lateinit var banner: com.drabenex.xmediator.core.api.Banner
    /**
     * Offsets in dp, used only in CUSTOM mode and converted to pixels by toPx.
     */
    private var x: Int = 0
    private var y: Int = 0

    /**
     * Custom-coordinate variant: stores the dp offsets, builds the banner and adds its view gone,
     * so nothing appears until onLoaded or show reveals it.
     */
    fun create(activity: Activity, placementId: String, size: Int, x: Int, y: Int, bannerListener: UnityBannerListener) {
        runOnUiThread {
            position = POSITION_CUSTOM
            this.x = x
            this.y = y
            hidden = false
            val mappedBannerSize: com.drabenex.xmediator.core.api.Banner.Size = mapToBannerSize(size = size)
            banner = com.drabenex.xmediator.core.api.Banner.create(placementId, mappedBannerSize)
            banner.listener = BackgroundBannerListener(listener = bannerListener)
            banner.view.isGone = true
            activityRef = WeakReference(activity)
            // activityRef must be assigned before this line, because layoutParams reads
            // safeInsets, which dereferences it on API P and above; on a first create it would
            // otherwise still be uninitialized.
            activity.addContentView(banner.view, layoutParams)
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    /**
     * Anchored variant: the x and y offsets are reset to 0 because TOP and BOTTOM layouts ignore
     * them.
     */
    fun create(activity: Activity, placementId: String, size: Int, position: Int, bannerListener: UnityBannerListener) {
        runOnUiThread {
            this.position = position
            x = 0
            y = 0
            hidden = false
            val mappedBannerSize: com.drabenex.xmediator.core.api.Banner.Size = mapToBannerSize(size = size)
            banner = com.drabenex.xmediator.core.api.Banner.create(placementId, mappedBannerSize)
            banner.listener = BackgroundBannerListener(listener = bannerListener)
            banner.view.isGone = true
            activityRef = WeakReference(activity)
            activity.addContentView(banner.view, layoutParams)
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    fun destroy() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            val bannerView = banner.view
            // The safe cast skips removal when the view has no ViewGroup parent.
            val parent = bannerView.parent as? ViewGroup
            parent?.removeView(bannerView)
            activityRef.get()?.window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            destroyed.set(true)
            banner.destroy()
        }
    }

    fun hide() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            hidden = true
            banner.view.isGone = true
        }
    }

    /**
     * Reads the banner on the calling thread, not through the executor, so create's UI block must
     * already have run.
     */
    fun isReady() = banner.isReady

    /**
     * With null custom properties the no-argument load is used.
     */
    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            if (customProperties != null) banner.load(customProperties.toCustomProperties())
            else banner.load()
        }
    }

    fun setAdSpace(adSpace: String?) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            banner.adSpace = adSpace
        }
    }

    /**
     * Switches to custom mode and applies the new params at once, without changing visibility, so
     * a hidden banner stays hidden at its new spot.
     */
    fun setPosition(x: Int, y: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = POSITION_CUSTOM
            this.x = x
            this.y = y
            updatePosition()
        }
    }

    /**
     * Reuses the stored mode and coordinates.
     */
    fun show() {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            hidden = false
            banner.view.isVisible = true
            updatePosition()
        }
    }

    fun show(position: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = position
            hidden = false
            banner.view.isVisible = true
            updatePosition()
        }
    }

    fun show(x: Int, y: Int) {
        runOnUiThread {
            if (destroyed.get()) return@runOnUiThread
            this.position = POSITION_CUSTOM
            this.x = x
            this.y = y
            hidden = false
            banner.view.isVisible = true
            updatePosition()
        }
    }

    /**
     * Calls ensureIsOnTop on the banner view on every root layout pass, even when bounds are
     * unchanged, and rebuilds the params only when the bounds moved.
     */
    private val layoutChangeListener = OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (destroyed.get()) return@OnLayoutChangeListener
        ensureIsOnTop()
        // Example: rotating from 1080x2400 to 2400x1080 changes right and bottom, so the params
        // are recomputed with the new insets; a relayout with identical bounds returns here.
        val isPositionStable = left == oldLeft && right == oldRight && bottom == oldBottom && top == oldTop
        if (isPositionStable) return@OnLayoutChangeListener
        if (!hidden) updatePosition()
    }

    /**
     * Inner class so onLoaded can read banner, hidden and destroyed; each callback converts SDK
     * entities to DTOs inside the background block.
     */
    inner class BackgroundBannerListener(private val listener: UnityBannerListener) : com.drabenex.xmediator.core.api.Banner.Listener {
        override fun onClicked() {
            runOnBackgroundThread {
                listener.onClicked()
            }
        }

        override fun onDismissed() {
            runOnBackgroundThread {
                listener.onDismissed()
            }
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) {
            runOnBackgroundThread {
                // A null loadResult is passed on as null.
                listener.onFailedToLoad(loadError.toErrorDto(), loadResult?.let { LoadResultDto.from(it) })
            }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread {
                listener.onFailedToShow(showError.toDto())
            }
        }

        override fun onImpression(impressionData: ImpressionData) {
            runOnBackgroundThread {
                listener.onImpression(ImpressionDataDto.from(impressionData))
            }
        }

        override fun onLoaded(loadResult: LoadResult) {
            // Shows the banner automatically unless hide was called, checked on the UI thread in
            // the same block, so a hide that runs first stays. listener.onLoaded may run before the
            // view becomes visible.
            runOnUiThread {
                if (!destroyed.get() && !hidden) {
                    banner.view.isVisible = true
                    updatePosition()
                }
            }
            runOnBackgroundThread {
                listener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
            }
        }

        override fun onNetworkImpression(loadResult: LoadResult) {
            runOnBackgroundThread {
                listener.onNetworkImpression(loadResult.toInstancesDtoArray(), loadResult.extras)
            }
        }

        override fun onPrebiddingFinished(result: PrebiddingResults) {
            runOnBackgroundThread {
                listener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }.toTypedArray())
            }
        }

        override fun onShowed() {
            runOnBackgroundThread {
                listener.onShowed()
            }
        }
    }

    /**
     * Builds new params on every read from position, x, y and the current safe insets.
     */
    private val layoutParams: FrameLayout.LayoutParams
        get() {
            val safeInsets = safeInsets
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // If CUSTOM position, we will calculate top/left from x/y dp values, in other cases it will be center top/bottom, and we will add some margin for notch area and gesture navigation
            when (position) {
                // Example: with density 2.0, x=10 and y=5 give 20px and 10px; with a top inset of
                // 24 the top margin becomes 24 and the left margin stays 20.
                POSITION_CUSTOM -> {
                    layoutParams.gravity = Gravity.TOP or Gravity.LEFT
                    val customMarginLeft = toPx(x).toInt()
                    val customMarginTop = toPx(y).toInt()
                    // We don't allow to display the view outside of the safe-area
                    layoutParams.leftMargin = if (customMarginLeft < safeInsets.left) safeInsets.left else customMarginLeft
                    layoutParams.topMargin = if (customMarginTop < safeInsets.top) safeInsets.top else customMarginTop
                    // Apply margins for environment cuts
                    layoutParams.rightMargin = safeInsets.right
                    layoutParams.bottomMargin = safeInsets.bottom
                    return layoutParams
                }
                POSITION_BOTTOM -> {
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                }
                else -> {
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                }
            }
            // Apply margins to avoid system UI
            if (SDK_INT >= VERSION_CODES.VANILLA_ICE_CREAM) {
                if (position == POSITION_BOTTOM) {
                    layoutParams.bottomMargin = safeInsets.bottom
                    layoutParams.topMargin = 0
                } else {
                    layoutParams.topMargin = safeInsets.top
                    layoutParams.bottomMargin = 0
                }
                layoutParams.leftMargin = safeInsets.left
                layoutParams.rightMargin = safeInsets.right
            } else {
                layoutParams.topMargin = safeInsets.top
                layoutParams.leftMargin = safeInsets.left
                layoutParams.rightMargin = safeInsets.right
                layoutParams.bottomMargin = safeInsets.bottom
            }
            return layoutParams
        }

    /**
     * Pixel insets that are zero below API P, when the Activity is gone, or when the decor view
     * has no root insets yet.
     */
    private val safeInsets: Insets
        get() {
            val safeRect = Insets()
            if (SDK_INT < VERSION_CODES.P) return safeRect

            val activity = activityRef.get() ?: return safeRect
            val decorView = activity.window.decorView
            val insets = decorView.rootWindowInsets ?: return safeRect

            // Only API 35 and above merges system, navigation and status bar insets; earlier
            // versions use the display cutout alone.
            if (SDK_INT >= VERSION_CODES.VANILLA_ICE_CREAM) {
                val systemBarInsets: android.graphics.Insets = insets.getInsets(WindowInsets.Type.systemBars())
                val navBarInsets: android.graphics.Insets = insets.getInsets(WindowInsets.Type.navigationBars())
                val statusBarInsets: android.graphics.Insets = insets.getInsets(WindowInsets.Type.statusBars())
                safeRect.top = max(systemBarInsets.top, statusBarInsets.top)
                safeRect.left = max(systemBarInsets.left, navBarInsets.left)
                safeRect.bottom = max(systemBarInsets.bottom, navBarInsets.bottom)
                safeRect.right = max(systemBarInsets.right, navBarInsets.right)
            }

            // Each edge takes the larger of bar and cutout; e.g. a status bar of 63 and a cutout
            // of 80 give top 80.
            val cutout = insets.displayCutout
            if (cutout != null) {
                safeRect.top = max(safeRect.top, cutout.safeInsetTop)
                safeRect.left = max(safeRect.left, cutout.safeInsetLeft)
                safeRect.bottom = max(safeRect.bottom, cutout.safeInsetBottom)
                safeRect.right = max(safeRect.right, cutout.safeInsetRight)
            }

            return safeRect
        }

    private fun ensureIsOnTop() {
        banner.view.ensureIsOnTop()
    }

    /**
     * Unknown size codes fall back to Phone.
     */
    private fun mapToBannerSize(size: Int): com.drabenex.xmediator.core.api.Banner.Size {
        return when (size) {
            SIZE_PHONE -> com.drabenex.xmediator.core.api.Banner.Size.Phone
            SIZE_TABLET -> com.drabenex.xmediator.core.api.Banner.Size.Tablet
            SIZE_MREC -> com.drabenex.xmediator.core.api.Banner.Size.Mrec
            else -> com.drabenex.xmediator.core.api.Banner.Size.Phone
        }
    }

    private fun runOnBackgroundThread(block: () -> Unit) = backgroundThreadExecutor.execute { block() }

    private fun runOnUiThread(block: () -> Unit) = mainThreadExecutor.execute { block() }

    /**
     * Uses the system resources' density, not the Activity's; e.g. 50dp at 2.75 gives 137.5, which
     * layoutParams truncates to 137.
     */
    private fun toPx(dp: Int): Float {
        val screenDensity = Resources.getSystem().displayMetrics.density
        return (dp * screenDensity)
    }

    /**
     * Assigning new params makes the view lay out again; callers run this on the UI thread.
     */
    private fun updatePosition() {
        banner.view.layoutParams = layoutParams
    }

    /**
     * Mutable pixel insets so safeInsets can fill each edge in place.
     */
    private data class Insets(
        var top: Int = 0,
        var bottom: Int = 0,
        var left: Int = 0,
        var right: Int = 0
    )

    /**
     * Integer codes the caller passes to create, show(position) and mapToBannerSize.
     */
    companion object {
        const val POSITION_BOTTOM = 1
        const val POSITION_CUSTOM = 2
        const val POSITION_TOP = 0
        const val SIZE_MREC = 2
        const val SIZE_PHONE = 0
        const val SIZE_TABLET = 1
    }
}
