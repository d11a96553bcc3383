/*
 * Wraps a HyprMX banner view behind the mediator's BannerAdapter interface. load builds the view
 * for the held activity, registers the listener, exposes the view through view and starts the
 * request. The listener then forwards HyprMX callbacks to whatever load and show listeners are set
 * at that moment. destroy releases the HyprMX view and clears both references, so view is null
 * again until the next load.
 */
package com.drabenex.xmediator.mediation.hyprmx

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.hyprmx.android.sdk.banner.HyprMXBannerListener
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.banner.HyprMXBannerView
import com.hyprmx.android.sdk.core.HyprMXErrors
import java.lang.ref.WeakReference

/**
 * The activity is held weakly; if it has been collected by the time load runs, no view is created
 * and the load fails at once.
 */
internal class HyprMXBannerAdapter(
    private val params: HyprMXLoadParams,
    private val context: WeakReference<Activity>,
    private val bannerSize: BannerSize
) : BannerAdapter {
    private var hyprMXBannerView: HyprMXBannerView? = null
    private val bannerListener = object : HyprMXBannerListener {
        override fun onAdClicked(ad: HyprMXBannerView) {
            showListener?.onClicked()
        }

        override fun onAdClosed(ad: HyprMXBannerView) {
            showListener?.onDismissed()
        }

        override fun onAdFailedToLoad(ad: HyprMXBannerView, error: HyprMXErrors) {
            // The HyprMX error enum's name becomes the error message, so the mediator sees only
            // the constant's name.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = error.name))
        }

        override fun onAdLeftApplication(ad: HyprMXBannerView) {
            // no op
        }

        override fun onAdLoaded(ad: HyprMXBannerView) {
            loadListener?.onLoaded()
        }

        override fun onAdOpened(ad: HyprMXBannerView) {
            showListener?.onShowed()
        }
    }

    override var loadListener: LoadableListener? = null
    override var networkImpressionAware: Boolean = false
    override var showListener: AdapterShowListener? = null
    /**
     * After load this refers to the same object as hyprMXBannerView, typed as a plain View for the
     * host to attach.
     */
    override var view: View? = null

    /**
     * Calling this before load or twice is harmless: the safe call skips a null view and the
     * fields are simply nulled again.
     */
    override fun destroy() {
        hyprMXBannerView?.destroy()
        hyprMXBannerView = null
        view = null
    }

    override fun load() {
        val context = context.get()
        if (context == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = "MISSING_ACTIVITY"))
        } else {
            HyprMXBannerView(
                context = context,
                placementId = params.placementId,
                bannerSize = bannerSize.getHyprMXBannerSize()
            ).also {
                it.setListener(bannerListener)
                // view is assigned before loadAd, so it is already set if the loaded callback
                // arrives.
                view = it
                it.loadAd()
                hyprMXBannerView = it
            }
        }
    }

    /**
     * Phone maps to the standard banner size and Tablet to the leaderboard size.
     */
    private fun BannerSize.getHyprMXBannerSize(): HyprMXBannerSize {
        return when (this) {
            BannerSize.Phone -> HyprMXBannerSize.HyprMXAdSizeBanner
            BannerSize.Tablet -> HyprMXBannerSize.HyprMXAdSizeLeaderboard
        }
    }

}
