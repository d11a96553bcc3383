/*
 * Adapts a HyprMX rewarded placement to the mediator's RewardedAdapter. onLoad claims the
 * placement id in a set shared by all instances, fetches the placement, attaches the listener and
 * starts loading. The listener relays availability, display, reward and close events to the load,
 * show and reward listeners. onShowed displays the ad and isReady asks the placement directly.
 * onDestroy releases the id only if this instance claimed it, so another adapter can then load the
 * same placement.
 */
package com.drabenex.xmediator.mediation.hyprmx

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.hyprmx.utils.hyprmx
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.RewardedPlacementListener

internal class HyprMXFullscreenAdapter(
    private val loadParams: HyprMXLoadParams
) : RewardedAdapter() {

    /**
     * True only once this instance has put its id into placementIdInUse; without it, a rejected
     * duplicate's onDestroy would free an id another adapter still holds.
     */
    private var wasAdded: Boolean = false

    private var placement: Placement? = null
    private val placementListener = object : RewardedPlacementListener {
        override fun onAdAvailable(placement: Placement) {
            loadListener?.onLoaded()
        }

        // The finished flag is ignored, so closing early and closing after completion both report
        // a plain dismissal.
        override fun onAdClosed(placement: Placement, finished: Boolean) {
            showListener?.onDismissed()
        }

        override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = hyprMXError.name))
        }

        // Expiry is only logged; no listener is told, and isReady reflects availability on its
        // next call.
        override fun onAdExpired(placement: Placement) {
            XMediatorLogger.warning(Category.hyprmx) {
                "onAdExpired: ${placement.name}-${placement.type} "
            }
        }

        override fun onAdNotAvailable(placement: Placement) {
            // A placement with no ad available is reported as a load failure named after HyprMX's
            // NO_FILL error.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = HyprMXErrors.NO_FILL.name))
        }

        override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {
            rewardListener?.onEarnReward()
        }

        override fun onAdStarted(placement: Placement) {
            showListener?.onShowed()
        }
    }

    override fun isReady(): Boolean {
        // Before onLoad the placement is null, so the adapter reports not ready.
        return placement?.isAdAvailable() ?: false
    }

    override fun onDestroy() {
        if (wasAdded) {
            placementIdInUse.remove(loadParams.placementId)
            placement?.setPlacementListener(null)
        }
    }

    override fun onLoad() {
        val placementId = loadParams.placementId
        // For example, with two adapters for placement "A", the second fails with ALREADY_LOADED
        // until the first is destroyed.
        if (placementIdInUse.contains(placementId)) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorMessage = "ALREADY_LOADED"))
        } else {
            wasAdded = true
            placementIdInUse.add(placementId)
            placement = HyprMX.getPlacement(placementId)
            placement?.setPlacementListener(placementListener)
            placement?.loadAd()
        }
    }

    override fun onShowed(activity: Activity) {
        placement?.showAd()
    }

    companion object {
        /**
         * Lives in the companion, so one set is shared by every instance in the process.
         */
        private val placementIdInUse = HashSet<String>()
    }

}
