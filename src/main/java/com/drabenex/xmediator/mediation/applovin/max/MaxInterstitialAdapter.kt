/*
 * Presents an already loaded MaxBiddableInterstitial through the mediator's InterstitialAdapter
 * contract, delegating every call to its maxInterstitial. showListener reads and writes through to
 * the wrapped object, so MAX display events reach whoever the mediator sets.
 */
package com.drabenex.xmediator.mediation.applovin.max

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class MaxInterstitialAdapter(params: InterstitialParams) : InterstitialAdapter() {

    private val interstitial = params.interstitial

    override var showListener: AdapterShowListener?
        get() = interstitial.maxInterstitial.showListener
        set(value) {
            interstitial.maxInterstitial.showListener = value
        }

    override fun isReady(): Boolean = interstitial.maxInterstitial.isReady()

    override fun onDestroy() {
        interstitial.maxInterstitial.destroy()
    }

    /**
     * No request is sent here. It reports the stored loadInfo when the cached ad is ready, or
     * Unexpected otherwise.
     */
    override fun onLoad() {
        if (isReady()) {
            loadListener?.onLoaded(interstitial.loadInfo)
        } else {
            loadListener?.onFailedToLoad(AdapterLoadError.Unexpected)
        }
    }

    override fun onShowed(activity: Activity) {
        interstitial.maxInterstitial.show(activity)
    }
}
