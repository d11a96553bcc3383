/*
 * Wraps a rewarded ad that is already loaded. Readiness only means holding the ad. Showing passes
 * the ad's callbacks to PangleShowListener and then gives up the ad.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.PangleShowListener
import com.drabenex.xmediator.mediation.pangle.adapter.PangleShowListener.Companion.notLoaded

/**
 * Shows a Pangle rewarded ad that is loaded already (the bid's ad, from the waterfall instance's
 * params): its load only tells that the ad is ready. A loaded ad shows once.
 */
internal open class PangleRewardedC2SRender(protected var ad: PAGRewardedAd?) : RewardedAdapter() {

    override fun isReady(): Boolean = ad != null

    override fun onLoad() {
        loadListener?.onLoaded()
    }

    override fun onShowed(activity: Activity) {
        val ad = ad ?: return showListener.notLoaded()
        // The field is cleared before show, so a second onShowed takes the notLoaded path and
        // isReady turns false, which keeps one ad from showing twice.
        this.ad = null
        // The lambdas read showListener and rewardListener at the moment each event fires, so they
        // reach whatever listeners are set by then.
        ad.setAdInteractionListener(PangleShowListener({ showListener }, { rewardListener }))
        ad.show(activity)
    }

    override fun onDestroy() {
        ad = null
    }
}
