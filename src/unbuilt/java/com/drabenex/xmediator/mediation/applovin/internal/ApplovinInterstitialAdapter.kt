/*
 * Wraps an ApplovinInterstitialAd as an InterstitialAdapter that can also be shown from an ad
 * space and can report expiry. The show and expiration listeners are stored on the wrapped ad,
 * while loading turns the ad's LoadListener callbacks into calls on this adapter's own
 * loadListener. Readiness, destroy and both show paths delegate straight to the wrapped ad.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal class ApplovinInterstitialAdapter(
    private val interstitial: ApplovinInterstitialAd,
) : InterstitialAdapter(),
    ShowableFromAdSpace,
    Expirable {

    /**
     * The expiry listener lives on the ad's expirationNotifier rather than in this adapter, so
     * setting it here is what that notifier reports to.
     */
    override var expirationListener: AdapterExpirationListener?
        get() = interstitial.expirationNotifier.listener
        set(value) {
            interstitial.expirationNotifier.listener = value
        }

    override var showListener: AdapterShowListener?
        get() = interstitial.showListener
        set(value) {
            interstitial.showListener = value
        }

    override val isReady: Boolean
        get() = interstitial.isReady

    override fun onDestroy() {
        interstitial.destroy()
    }

    override fun onLoad() {
        interstitial.load(object : ApplovinInterstitialAd.LoadListener {
            override fun onLoaded(ad: MaxAd) {
                // A successful load reports the creative and network of the MaxAd, plus AdMapper's
                // eCPM under the key reported_ecpm. The listener is read when the callback fires,
                // so if it was cleared in the meantime nothing is reported.
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        creativeId = ad.creativeId,
                        networkName = ad.networkName,
                        extraData = mapOf("reported_ecpm" to AdMapper.reportedEcpm(ad))
                    )
                )
            }

            override fun onFailedToLoad(error: AdapterLoadError.RequestFailed) {
                loadListener?.onFailedToLoad(error)
            }
        })
    }

    override fun onShowed(activity: Activity) {
        interstitial.show(activity)
    }

    override fun onShowed(
        activity: Activity,
        adSpace: String,
    ) {
        interstitial.onShowed(activity, adSpace)
    }
}
