/*
 * Owns a single MaxAdView for one ad unit and size. The view is built at construction and rebuilt
 * by the next loadAd after destroy. loadAd stores the caller's Listener, clears the loaded flag
 * and starts a request. The inner MaxListener then sets loaded and reports to that Listener, while
 * clicks, display failures and paid revenue go to showListener.
 */
package com.drabenex.xmediator.mediation.applovin.max

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.utils.maxWaterfall

/**
 * Wraps one MAX banner view, made with the banner (and again by a load after destroy); loadAd
 * loads an ad into it. The view's impressions (its paid revenue) reach the show listener as
 * network impressions.
 */
internal class MaxBanner(
    private val adUnitId: String,
    private val context: Context,
    private val size: BannerSize,
    private val category: Category,
    private val placement: String?,
    private val localExtraParams: Map<String, Any?>,
) {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null
    val networkImpressionAware = true

    /**
     * Only the Listener of the latest loadAd is kept, and callbacks read it when they fire, so an
     * earlier request's late result reaches the newer listener.
     */
    private var listener: Listener? = null
    /**
     * True only between a successful onAdLoaded and the next loadAd or destroy; a failed load
     * leaves it false.
     */
    private var loaded = false
    private val baseLog get() = "bid id:  $adUnitId ad type: Banner"
    /**
     * Built at construction, so view exists before any load; destroy sets it to null.
     */
    private var adView: MaxAdView? = createAdView()
    val view: View? get() = adView

    interface Listener {
        fun onLoadSuccess(ad: MaxAd)
        fun onLoadError(error: AdapterLoadError)
    }

    fun isReady() = loaded

    fun loadAd(listener: Listener) {
        this.listener = listener
        loaded = false
        // Reuses the current view or, after destroy, makes a new one and stores it, so view then
        // returns the new object.
        val adView = adView ?: createAdView().also { adView = it }
        // The extra params are set before loadAd so this request carries them.
        localExtraParams.forEach { (key, value) -> adView.setLocalExtraParameter(key, value) }
        adView.loadAd()
    }

    fun destroy() {
        XMediatorLogger.debug(category) { "$baseLog destroy" }
        adView?.destroy()
        adView = null
        loaded = false
    }

    private fun createAdView(): MaxAdView {
        val format = when (size) {
            BannerSize.Phone -> MaxAdFormat.BANNER
            BannerSize.Tablet -> MaxAdFormat.LEADER
            BannerSize.Mrec -> MaxAdFormat.MREC
        }
        // Sizes are converted from dp to pixels and the fraction is truncated. For example, a 320
        // by 50 size at density 2.0 gives a 640 by 100 layout, and at 1.5 gives 480 by 75.
        val density = context.resources.displayMetrics.density
        return MaxAdView(adUnitId, format, context).apply {
            layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
            placement?.let { setPlacement(it) }
            val adListener = MaxListener()
            setListener(adListener)
            setRevenueListener(adListener)
        }
    }

    private inner class MaxListener : MaxAdViewAdListener, MaxAdRevenueListener {
        override fun onAdLoaded(ad: MaxAd) {
            XMediatorLogger.info(category) { "$baseLog - Loaded  with bidInfo: ${ad.x3mDescription()}" }
            XMediatorLogger.info(Category.maxWaterfall) { "Load: ${ad.waterfall}" }
            // Set before the listener is told, so isReady already returns true inside
            // onLoadSuccess.
            loaded = true
            listener?.onLoadSuccess(ad)
        }

        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            XMediatorLogger.info(category) { "$baseLog onAdLoadFailed with error: ${error.x3mDescription()}" }
            XMediatorLogger.info(Category.maxWaterfall) { "Failed: ${error.waterfall}" }
            listener?.onLoadError(AdapterLoadError.RequestFailed(error.code, error.message, error.mediatedNetworkErrorMessage))
        }

        override fun onAdClicked(ad: MaxAd) {
            XMediatorLogger.debug(category) { "$baseLog onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            XMediatorLogger.error(category) { "$baseLog onAdDisplayFailed with error: ${error.x3mDescription()}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code, error.message))
        }

        override fun onAdRevenuePaid(ad: MaxAd) {
            XMediatorLogger.info(category) { "$baseLog - onAdRevenuePaid  with bidInfo: ${ad.x3mDescription()}" }
            // Each revenue-paid callback counts as one network impression reported to
            // showListener.
            showListener?.onNetworkImpression()
        }

        // A banner view is neither displayed nor hidden as a full-screen ad is.
        override fun onAdDisplayed(ad: MaxAd) = Unit

        override fun onAdHidden(ad: MaxAd) = Unit

        override fun onAdExpanded(ad: MaxAd) = Unit

        override fun onAdCollapsed(ad: MaxAd) = Unit
    }
}
