/*
 * Connects Vungle fullscreen ads to the mediator's rewarded adapter contract. onLoad claims the
 * placement in a registry shared by all instances, then asks the SDK to load the placement id and
 * optional markup. The load callback reports the outcome to loadListener. onShowed starts
 * playback, and the play callback relays start, impression, click, reward, dismissal and errors to
 * showListener and rewardListener.
 */
package com.drabenex.xmediator.mediation.vungle

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.vungle.utils.vungle
import com.drabenex.xmediator.mediation.vungle.utils.PlacementsInUse
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

class VungleFullscreenAdapter(
    private val loadParams: VungleLoadParams
) : RewardedAdapter() {

    /**
     * Vungle reports the load outcome here. The id argument is not compared with this adapter's
     * placement.
     */
    private val loadAdCallback = object : LoadAdCallback {
        override fun onAdLoad(id: String) {
            loadListener?.onLoaded()
        }

        override fun onError(id: String, cause: VungleException) {
            XMediatorLogger.warning(Category.vungle) { "Fullscreen.LoadOnError: ${cause.localizedMessage} - ${cause.message})" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(cause.exceptionCode, cause.localizedMessage))
        }
    }

    private val playAdCallback = object : PlayAdCallback {

        override fun onAdStart(placeId: String) {
            showListener?.onShowed()
        }

        override fun onAdViewed(placeId: String?) {
            showListener?.onNetworkImpression()
        }

        // The one-argument onAdEnd is the one that signals dismissal. The three-argument overload
        // below does nothing.
        override fun onAdEnd(placeId: String?) {
            showListener?.onDismissed()
        }

        override fun onAdLeftApplication(placeId: String?) {
            // No implement
        }

        override fun onAdRewarded(placeId: String?) {
            rewardListener?.onEarnReward()
        }

        override fun creativeId(creativeId: String) {
            // No implement
        }

        override fun onAdEnd(placeId: String?, completed: Boolean, isCTAClicked: Boolean) {
            // No implement
        }

        override fun onAdClick(placeId: String?) {
            showListener?.onClicked()
        }

        override fun onError(placeId: String?, cause: VungleException) {
            XMediatorLogger.error(Category.vungle) { "Fullscreen.ShowOnError: ${cause.localizedMessage} - ${cause.message})" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(cause.exceptionCode, cause.localizedMessage))
        }
    }

    /**
     * Readiness is asked of the SDK on each read rather than tracked from the load callbacks.
     */
    override val isReady: Boolean
        get() = Vungle.canPlayAd(loadParams.placementId, loadParams.adMarkup)

    override fun onDestroy() {
        // Removal depends on this instance being the one registered, so destroying an adapter that
        // did not win the claim leaves another adapter's entry in place.
        if (placementsInUse.isSameInstance(loadParams.placementId, this)) {
            placementsInUse.remove(loadParams.placementId)
        }
    }

    override fun onLoad() {
        val placementId = loadParams.placementId
        // Only one adapter instance may load a given placement at a time
        if (placementsInUse.isInUse(placementId)) {
            // The failure is reported as RequestFailed with the message "ALREADY_LOADED", and no
            // SDK call is made.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "ALREADY_LOADED"))
            return
        }

        // The claim is recorded before loadAd and stays until onDestroy, even when the load fails.
        placementsInUse.add(placementId, this)
        Vungle.loadAd(
            loadParams.placementId,
            loadParams.adMarkup,
            null,
            loadAdCallback
        )
    }

    override fun onShowed(activity: Activity) {
        Vungle.playAd(
            loadParams.placementId,
            loadParams.adMarkup,
            null,
            playAdCallback
        )
    }

    companion object {
        /**
         * It is held in the companion object, so one registry is shared by every
         * VungleFullscreenAdapter in the process.
         */
        private val placementsInUse = PlacementsInUse<VungleFullscreenAdapter>()
    }
}
