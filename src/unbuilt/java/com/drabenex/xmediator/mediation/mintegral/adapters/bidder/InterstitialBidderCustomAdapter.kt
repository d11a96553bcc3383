/*
 * Adapts a Mintegral bidding interstitial handler to the mediation full-screen adapter contract.
 * load creates a handler from the placement and unit ids, attaches the shared callback object, and
 * loads from the bid token. The SDK then reports load results and show, click, dismiss and
 * show-failure events through that object, which forwards them to the load and show listeners.
 * Listeners are plain fields read when each callback fires, so a listener that is still null at
 * that moment misses the event. isReady and show act on the handler from the latest load: before
 * any load, isReady is false and show does nothing.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.bidder

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.MintegralLoadParams
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.newinterstitial.out.NewInterstitialWithCodeListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

internal class InterstitialBidderCustomAdapter : FullScreenCustomAdapter {

    /**
     * Replaced by a new handler on every load call; it stays null until the first load.
     */
    private var interstitial: MBBidNewInterstitialHandler? = null
    private var loadListener: LoadableListener? = null
    private var showListener: AdapterShowListener? = null

    override fun load(activity: Activity, loadParams: MintegralLoadParams) {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialBidderCustomAdapter#load unitId: ${loadParams.unitId}" }
        // The callback object is attached before loadFromBid so that results of this load reach
        // it.
        interstitial = MBBidNewInterstitialHandler(activity, loadParams.placementId, loadParams.unitId).apply {
            setRewardVideoListener(listener)
            loadFromBid(loadParams.bidToken)
        }
    }

    /**
     * Comparing with true turns a missing handler (null) into false rather than null.
     */
    override val isReady: Boolean
        get() = interstitial?.isBidReady == true

    override fun show() {
        XMediatorLogger.debug(Category.mintegral) { "InterstitialBidderCustomAdapter#show (fromBid)" }
        // Safe-call: with no loaded handler this is a silent no-op, and no show failure is
        // reported.
        interstitial?.showFromBid()
    }

    override fun setLoadListener(loadListener: LoadableListener?) {
        this.loadListener = loadListener
    }

    override fun setShowListener(showListener: AdapterShowListener?) {
        this.showListener = showListener
    }

    /**
     * Only detaches the callback object, so later SDK events no longer reach the listeners; the
     * handler field itself stays set.
     */
    override fun destroy() {
        interstitial?.setRewardVideoListener(null)
    }

    /**
     * One callback object per adapter instance, created at construction. Each method logs, and
     * only some forward to the load or show listener.
     */
    private val listener = object : NewInterstitialWithCodeListener {
        override fun onResourceLoadSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) { "onResourceLoadSuccess creativeId ${interstitial?.creativeIdWithUnitId} requestId: ${interstitial?.requestId} for $mbridgeIds" }
            // The creative id is read from the current handler when the callback fires, so it may
            // be null.
            loadListener?.onLoaded(AdapterLoadInfo(interstitial?.creativeIdWithUnitId))
        }

        override fun onResourceLoadFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onVideoLoadFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds" }
            // The SDK error code and message are both passed unchanged into RequestFailed.
            loadListener?.onFailedToLoad(
                error = AdapterLoadError.RequestFailed(
                    code = errorCode,
                    message = errorMessage
                )
            )
        }

        override fun onShowFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onShowFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds" }
            // Only the error code is forwarded; the message appears only in the log.
            showListener?.onFailedToShow(error = AdapterShowError.ShowFailed(errorCode))
        }

        override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoComplete $mbridgeIds" }
            // No action needed
        }

        override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onEndcardShow $mbridgeIds" }
            // No action needed
        }

        override fun onLoadCampaignSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onLoadCampaignSuccess $mbridgeIds" }
            // No action needed
        }

        override fun onAdShow(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdShow $mbridgeIds" }
            showListener?.onShowed()
        }

        override fun onAdClose(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClose $mbridgeIds | rewardInfo: $rewardInfo" }
            showListener?.onDismissed()
        }

        // Logged only. Dismissal is reported through onAdClose, not here.
        override fun onAdCloseWithNIReward(mbridgeIds: MBridgeIds?, rewardInfo: RewardInfo?) {
            XMediatorLogger.debug(Category.mintegral) { "onAdCloseWithNIReward $mbridgeIds" }
        }

        override fun onAdClicked(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClicked $mbridgeIds" }
            showListener?.onClicked()
        }
    }
}
