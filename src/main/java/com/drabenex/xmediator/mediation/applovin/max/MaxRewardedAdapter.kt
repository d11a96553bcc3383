/*
 * Exposes a bid-won MaxBiddableRewarded through the core RewardedAdapter contract by passing
 * listeners, readiness, destroy and show on to its wrapped MaxRewarded. onLoad sends no request;
 * it only reports whether the wrapped ad is ready.
 */
package com.drabenex.xmediator.mediation.applovin.max

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableRewarded

internal class MaxRewardedAdapter(params: RewardedParams) : RewardedAdapter() {

    private val rewarded: MaxBiddableRewarded = params.rewarded

    /**
     * Holds no state of its own; reads and writes go straight to the wrapped MaxRewarded, so
     * callbacks from the SDK reach whatever listener is set here.
     */
    override var rewardListener: RewardListener?
        get() = rewarded.maxRewarded.rewardListener
        set(value) {
            rewarded.maxRewarded.rewardListener = value
        }
    override var showListener: AdapterShowListener?
        get() = rewarded.maxRewarded.showListener
        set(value) {
            rewarded.maxRewarded.showListener = value
        }

    override fun isReady(): Boolean = rewarded.maxRewarded.isReady()

    override fun onDestroy() {
        rewarded.maxRewarded.destroy()
    }

    override fun onLoad() {
        // When ready, onLoad reports success with the bid's loadInfo; otherwise it reports
        // AdapterLoadError.Unexpected.
        if (isReady())
            loadListener?.onLoaded(rewarded.loadInfo)
        else
            loadListener?.onFailedToLoad(AdapterLoadError.Unexpected)
    }

    override fun onShowed(activity: Activity) {
        rewarded.maxRewarded.show(activity)
    }
}
