/*
 * Wraps a MaxInterstitial in the InterstitialAdapter lifecycle. onLoad starts the interstitial's
 * load and reports success or failure to the inherited loadListener. The onShowed overloads show
 * it, and onDestroy destroys it. Readiness is asked of the interstitial at each call. showListener
 * is stored on the interstitial itself, so setting it here sets it there.
 */
package com.drabenex.xmediator.mediation.applovin.max.postbid

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.MaxInterstitial
import com.drabenex.xmediator.mediation.applovin.max.getEcpm

class MaxPostbidInterstitialAdapter(private val interstitial: MaxInterstitial) :
    InterstitialAdapter(), ShowableFromAdSpace {

    override var showListener: AdapterShowListener?
        get() = interstitial.showListener
        set(value) {
            interstitial.showListener = value
        }

    override fun isReady() = interstitial.isReady()

    override fun onDestroy() {
        interstitial.destroy()
    }

    override fun onLoad() {
        interstitial.loadAd(object : MaxInterstitial.Listener {

            override fun onLoadSuccess(ad: MaxAd) {
                // On success the listener gets the creative id, the network name and the ad's ecpm
                // under reported_ecpm. Nothing is reported when no load listener is set.
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        creativeId = ad.creativeId,
                        networkName = ad.networkName,
                        returnedExtras = mapOf("reported_ecpm" to ad.getEcpm()),
                    )
                )
            }

            override fun onLoadError(error: AdapterLoadError) {
                loadListener?.onFailedToLoad(error)
            }
        })
    }

    /**
     * Without an ad space, the interstitial's show is called directly.
     */
    override fun onShowed(activity: Activity) {
        interstitial.show(activity)
    }

    /**
     * With an ad space, the call goes to the interstitial's own onShowed instead of show, and the
     * ad space is passed along.
     */
    override fun onShowed(activity: Activity, adSpace: String) {
        interstitial.onShowed(activity, adSpace)
    }
}
