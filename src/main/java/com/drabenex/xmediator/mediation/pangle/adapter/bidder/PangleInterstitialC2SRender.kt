/*
 * Adapts an interstitial loaded during bidding: load reports it ready at once, show hands the held
 * ad to the Activity, and destroy drops the reference.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.PangleShowListener
import com.drabenex.xmediator.mediation.pangle.adapter.PangleShowListener.Companion.notLoaded

/**
 * Shows a Pangle interstitial that is loaded already (the bid's ad, from the waterfall instance's
 * params): its load only tells that the ad is ready. A loaded ad shows once.
 */
internal open class PangleInterstitialC2SRender(protected var ad: PAGInterstitialAd?) : InterstitialAdapter() {

    override fun isReady(): Boolean = ad != null

    override fun onLoad() {
        // onLoaded is reported whatever ad holds; isReady is what tells whether an ad is there.
        loadListener?.onLoaded()
    }

    override fun onShowed(activity: Activity) {
        val ad = ad ?: return showListener.notLoaded()
        // Cleared before show, so isReady then reads false and a second onShowed fails with
        // ad_not_loaded.
        this.ad = null
        ad.setAdInteractionListener(PangleShowListener({ showListener }))
        ad.show(activity)
    }

    override fun onDestroy() {
        ad = null
    }
}
