/*
 * Wraps a MaxRewarded in the RewardedAdapter lifecycle. Both rewardListener and showListener live
 * on the MaxRewarded, so setting them here sets them there, and reading returns what it holds.
 * onLoad reports either the loaded ad's creative id, network name and ecpm, or the load error, to
 * the inherited loadListener. Showing and destroying are handed to the rewarded.
 */
package com.drabenex.xmediator.mediation.applovin.max.postbid

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.ShowableFromAdSpace
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.applovin.max.MaxRewarded
import com.drabenex.xmediator.mediation.applovin.max.getEcpm

class MaxPostbidRewardedAdapter(
    private val rewarded: MaxRewarded,
) : RewardedAdapter(), ShowableFromAdSpace {

    override var rewardListener: RewardListener?
        get() = rewarded.rewardListener
        set(value) {
            rewarded.rewardListener = value
        }
    override var showListener: AdapterShowListener?
        get() = rewarded.showListener
        set(value) {
            rewarded.showListener = value
        }

    /**
     * Readiness is delegated rather than cached, so it follows the rewarded's state at each call.
     */
    override fun isReady() = rewarded.isReady()

    override fun onDestroy() {
        rewarded.destroy()
    }

    override fun onLoad() {
        rewarded.loadAd(object : MaxRewarded.Listener {

            override fun onLoadSuccess(ad: MaxAd) {
                // The ecpm goes under reported_ecpm, as in the other postbid adapters. With no
                // load listener set, the result is dropped.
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
     * This overload calls show directly.
     */
    override fun onShowed(activity: Activity) {
        rewarded.show(activity)
    }

    /**
     * The adSpace overload calls the rewarded's own onShowed instead of show and passes the ad
     * space through.
     */
    override fun onShowed(activity: Activity, adSpace: String) {
        rewarded.onShowed(activity, adSpace)
    }
}
