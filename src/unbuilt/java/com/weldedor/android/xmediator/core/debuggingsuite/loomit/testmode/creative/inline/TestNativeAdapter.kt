/*
 * Simulates a native ad network for test mode: load() hands off to a TestBannerBehavior, and its
 * callbacks mark the adapter ready and notify loadListener. render needs that ready state and uses
 * it up, so each successful load allows one render. render fills whichever slots the supplied
 * NativeView provides with fixed texts, an icon and a generated media panel, and reports those
 * slots as active components. Show and impression events are sent once the view tree next lays
 * out. destroy releases the behavior and both listeners, and after that load() does nothing.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.testmode.creative.inline

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.native_.NativeAdapterView
import com.drabenex.xmediator.core.domain.native_.NativeComponent
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.testmode.creative.TestLoadParams
import java.util.concurrent.atomic.AtomicInteger

internal class TestNativeAdapter(
    loadParams: TestLoadParams,
    applicationContext: Context
) : NativeAdapter {

    private val context: Context = applicationContext
    /**
     * Nullable so that destroy can drop it; its load callbacks lead to notifyLoaded and
     * notifyLoadFailed.
     */
    private var bannerBehavior: TestBannerBehavior? = TestBannerBehavior(
        loadParams = loadParams,
        onLoaded = { notifyLoaded() },
        onLoadFailed = { error -> notifyLoadFailed(error) }
    )
    /**
     * Set only by notifyLoaded; cleared by render and by destroy.
     */
    private var ready = false

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    override val isReady: Boolean get() = ready

    override fun load() {
        bannerBehavior?.load()
    }

    override suspend fun render(nativeView: NativeView, adSpace: String): Either<AdapterShowError, NativeAdapterView> {
        // Clearing ready before filling the view means a second render without a fresh load
        // returns ShowFailed("Not ready").
        if (!ready) return AdapterShowError.ShowFailed(reason = "Not ready").error()
        ready = false

        // Only slots that are non-null in the NativeView are added, so the set reflects what was
        // actually filled.
        val activeComponents = mutableSetOf<NativeComponent>()
        nativeView.title?.apply {
            text = this@TestNativeAdapter.context.getString(R.string.com_weldedor_test_native_ad_title)
            activeComponents += NativeComponent.TITLE_LABEL
        }
        nativeView.body?.apply {
            text = this@TestNativeAdapter.context.getString(R.string.com_weldedor_test_native_ad_body_text)
            activeComponents += NativeComponent.BODY_LABEL
        }
        nativeView.callToAction?.apply {
            text = this@TestNativeAdapter.context.getString(R.string.com_weldedor_test_native_learn_more)
            // Taps on the call-to-action button are reported to showListener as clicks.
            setOnClickListener { notifyClicked(it) }
            activeComponents += NativeComponent.CALL_TO_ACTION_BUTTON
        }
        nativeView.icon?.apply {
            setImageResource(R.drawable.com_weldedor_drawable_vector_native_icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Successive icons across all adapter instances turn through 0, 90, 180 and 270
            // degrees, then back to 0.
            rotation = nextRotation()
            activeComponents += NativeComponent.ICON_IMAGE_VIEW
        }
        nativeView.adBadge?.apply {
            // The badge may be any View; text is set only on a TextView, but the badge counts as
            // active either way.
            if (this is TextView) text = this@TestNativeAdapter.context.getString(R.string.com_weldedor_test_mode_ad)
            activeComponents += NativeComponent.AD_BADGE
        }
        nativeView.media?.apply {
            val mediaContext = context
            val contentView = FrameLayout(mediaContext).apply {
                setBackgroundResource(TestBannerAdapter.nextColor())
                clipChildren = true
            }
            val logoImageView = ImageView(mediaContext).apply {
                setImageResource(R.drawable.com_weldedor_drawable_loomit_logo_by_x3m)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            val textView = TextView(mediaContext).apply {
                text = mediaContext.getString(R.string.com_weldedor_test_mode_test_ad)
                textSize = 18f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
            }
            val layout = LinearLayout(mediaContext).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(logoImageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(textView, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Converts 8 density-independent units to pixels, e.g. density 2.0 gives a 16
                    // px gap between the logo and the label.
                    topMargin = (8 * mediaContext.resources.displayMetrics.density).toInt()
                })
            }
            contentView.addView(layout, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
            // The generated panel fills the media container, with the logo and label centred
            // inside it.
            addView(contentView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            activeComponents += NativeComponent.MEDIA_VIEW
        }

        nativeView.root.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so onShowed and
                // onNetworkImpression fire once per render, after the root has been laid out.
                nativeView.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                showListener?.onShowed()
                showListener?.onNetworkImpression()
            }
        })

        return NativeAdapterView(
            view = nativeView.root,
            activeComponents = activeComponents
        ).success<NativeAdapterView, AdapterShowError>()
    }

    /**
     * Once bannerBehavior is null, later load() calls are ignored; the listeners are cleared so no
     * callbacks reach the old owners.
     */
    override fun destroy() {
        bannerBehavior?.destroy()
        bannerBehavior = null
        ready = false
        loadListener = null
        showListener = null
    }

    private fun notifyLoaded() {
        ready = true
        // Each successful load reports the same fixed subnetwork name.
        loadListener?.onLoaded(AdapterLoadInfo(subnetworkName = "sub_network_test"))
    }

    /**
     * A failed load leaves ready unchanged, so a previous successful load can still be rendered.
     */
    private fun notifyLoadFailed(loadError: AdapterLoadError) {
        loadListener?.onFailedToLoad(loadError)
    }

    private fun notifyClicked(view: View) {
        showListener?.onClicked()
    }

    companion object {
        private val rotationAngles = listOf(0f, 90f, 180f, 270f)
        /**
         * Shared by every adapter instance, so the rotation sequence is global rather than per ad.
         */
        private val rotationIndex = AtomicInteger(0)

        /**
         * Returns the angle at the current index and moves the index on by one, wrapping at 4. If
         * another thread changes the index between get and compareAndSet, the loop retries, so
         * each call takes a distinct step.
         */
        internal fun nextRotation(): Float {
            while (true) {
                val current = rotationIndex.get()
                val next = (current + 1) % rotationAngles.size
                if (rotationIndex.compareAndSet(current, next)) {
                    return rotationAngles[current]
                }
            }
        }
    }
}
