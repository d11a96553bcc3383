/*
 * Wraps one MAX app-open ad. load builds a fresh MaxAppOpenAd, attaches one listener that sends
 * load results to the given callback or to loadListener and show events to showListener, then
 * requests the ad. Only a successful load fills loadedAd. Hiding the ad or failing to display it
 * clears loadedAd, so isReady turns false after one show. Listeners must be set before their
 * events arrive, because an event that finds its listener null is dropped.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAppOpenAd
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.max.getEcpm
import com.drabenex.xmediator.mediation.applovin.max.x3mDescription

/**
 * One MAX app-open ad: load requests it (with the post-bid response as local extra parameters),
 * a loaded ad is kept in loadedAd until it is shown or dropped. A load's failure goes to the
 * onError that load is given; its success to loadListener.
 */
internal class AppOpenAdapterCore(
    private val adUnitId: String,
    private val logTag: Category,
    private val postbidResponse: Map<String, Any>,
    private val context: Context,
) {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null
    /**
     * Assigned in the SDK's onAdLoaded, not when load is called, so it stays null, or keeps an
     * earlier ad, while a request is in flight.
     */
    var loadedAd: MaxAppOpenAd? = null

    /**
     * False before any load and after the ad is hidden or fails to display, since both clear
     * loadedAd. Otherwise it uses MAX's own readiness flag for that ad.
     */
    val isReady: Boolean
        get() = loadedAd?.isReady == true

    private val baseLog get() = "bid id:  $adUnitId ad type: AppOpen"

    fun load(onError: (AdapterLoadError) -> Unit) {
        // Every call builds a new MaxAppOpenAd with its own listener, so whichever request loads
        // last ends up in loadedAd.
        val appOpenAd = MaxAppOpenAd(adUnitId, context)
        appOpenAd.setListener(object : MaxAdListener {
            override fun onAdLoaded(ad: MaxAd) {
                XMediatorLogger.info(logTag) { "$baseLog - Loaded with bidInfo: ${ad.x3mDescription()}" }
                loadedAd = appOpenAd
                // reported_ecpm is the revenue times 1000; for example, a revenue of 0.004 is
                // reported as 4.0.
                loadListener?.onLoaded(AdapterLoadInfo(ad.creativeId, ad.networkName, mapOf("reported_ecpm" to ad.getEcpm())))
            }

            override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                XMediatorLogger.info(logTag) { "$baseLog onAdLoadFailed with error: ${error.x3mDescription()}" }
                onError(AdapterLoadError.RequestFailed(error.code, error.message, error.mediatedNetworkErrorMessage))
            }

            override fun onAdDisplayed(ad: MaxAd) {
                showListener?.onShowed()
            }

            override fun onAdHidden(ad: MaxAd) {
                // Clearing here makes isReady false, so the core needs a new load before the next
                // show.
                loadedAd = null
                showListener?.onDismissed()
            }

            override fun onAdClicked(ad: MaxAd) {
                showListener?.onClicked()
            }

            override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                XMediatorLogger.error(logTag) { "$baseLog onAdDisplayFailed with error: ${error.x3mDescription()}" }
                // A failed display also drops the ad, as hiding does, so it cannot be shown again.
                loadedAd = null
                showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code, error.message))
            }
        })
        // Each revenue-paid callback is reported as one network impression; onAdDisplayed only
        // signals the show.
        appOpenAd.setRevenueListener { showListener?.onNetworkImpression() }
        // Every post-bid entry is set before loadAd, so this request carries all of them.
        postbidResponse.forEach { (key, value) -> appOpenAd.setLocalExtraParameter(key, value) }
        appOpenAd.loadAd()
    }

    /**
     * Shows with no placement, and does nothing when no ad has loaded because loadedAd is then
     * null.
     */
    fun show(activity: Activity) {
        loadedAd?.showAd()
    }

    /**
     * The ad space is passed to MAX as the placement.
     */
    fun onShowed(activity: Activity, adSpace: String) {
        loadedAd?.showAd(adSpace)
    }
}
