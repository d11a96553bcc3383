/*
 * Adapts a Fyber fullscreen spot to RewardedAdapter. onLoad creates a spot, attaches a controller
 * that carries the reward listener, and requests an ad whose outcome goes to loadListener.
 * onShowed then attaches the events listener and shows the ad through that same controller, which
 * forwards clicks, impressions, dismissal and display errors to showListener.
 */
package com.drabenex.xmediator.mediation.fyber

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.fyber.utils.fyber
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

class FyberFullscreenAdapter(private val fyberLoadParams: FyberLoadParams) : RewardedAdapter() {
    private lateinit var controller: InneractiveFullscreenUnitController
    private lateinit var spot: InneractiveAdSpot

    /**
     * Reads the lateinit spot, so calling this before onLoad throws instead of returning false.
     */
    override fun isReady(): Boolean = spot.isReady

    private fun buildAdRequest(): InneractiveAdRequest {
        val adRequest = InneractiveAdRequest(fyberLoadParams.spotId)
        // Keywords and the mute flag are set only when given, so a null leaves the request
        // unchanged.
        fyberLoadParams.keywords?.let { adRequest.keywords = it }
        fyberLoadParams.muteVideo?.let { adRequest.setMuteVideo(it) }
        return adRequest
    }

    private fun createController() {
        controller = InneractiveFullscreenUnitController()
        controller.rewardedListener = FyberRewardListener()
        // Order in onLoad matters: the spot must exist before the controller is attached to it,
        // and both exist before the request is sent.
        spot.addUnitController(controller)
    }

    private fun createSpot() {
        spot = InneractiveAdSpotManager.get().createSpot()
    }

    private fun performAdRequest() {
        spot.requestListener = FyberLoadListener()
        spot.requestAd(buildAdRequest())
    }

    override fun onDestroy() {
        // The guards let onDestroy run even when onLoad never ran or stopped partway, and the
        // reward listener is cleared before the controller is destroyed.
        if (::spot.isInitialized) spot.destroy()
        if (::controller.isInitialized) {
            controller.rewardedListener = null
            controller.destroy()
        }
    }

    override fun onLoad() {
        createSpot()
        createController()
        performAdRequest()
    }

    override fun onShowed(activity: Activity) {
        // The events listener is attached only here, so a show event that comes before onShowed is
        // not forwarded. Calling onShowed before onLoad throws, because controller is
        // uninitialized.
        controller.eventsListener = FyberPresentListener()
        controller.show(activity)
    }

    inner class FyberPresentListener : InneractiveFullscreenAdEventsListener {
        override fun onAdClicked(adSpot: InneractiveAdSpot) {
            showListener?.onClicked()
        }

        override fun onAdDismissed(adSpot: InneractiveAdSpot) {
            showListener?.onDismissed()
        }

        override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot, error: InneractiveUnitController.AdDisplayError) {
            XMediatorLogger.warning(Category.fyber) { "onAdEnteredErrorState: error ${error.message}" }
            // The display error gives no numeric code here, so -1 is reported and the error text
            // reaches only the log.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(-1))
        }

        override fun onAdImpression(adSpot: InneractiveAdSpot) {
            // One impression callback both marks the ad as shown and reports the network
            // impression, in that order.
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot) {

        }

        override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot) {

        }
    }

    inner class FyberLoadListener : InneractiveAdSpot.RequestListener {
        override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot) {
            loadListener?.onLoaded()
        }

        override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot, errorCode: InneractiveErrorCode) {
            // The name of the error code's enum becomes the reason for the load failure.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(reason = errorCode.name))
        }
    }

    inner class FyberRewardListener : InneractiveFullScreenAdRewardedListener {
        override fun onAdRewarded(adSpot: InneractiveAdSpot) {
            rewardListener?.onEarnReward()
        }
    }
}
