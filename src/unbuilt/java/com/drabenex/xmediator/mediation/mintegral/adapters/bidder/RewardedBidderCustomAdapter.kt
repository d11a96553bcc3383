/*
 * Adapts a Mintegral bidding rewarded-video handler to the mediation full-screen adapter contract,
 * using the same flow as the interstitial bidder. load stores the reward id, builds the handler
 * from the placement and unit ids, attaches the shared callback object and loads from the bid
 * token. show passes the stored reward id to the SDK only when it is non-blank. On close, the
 * callback object grants the reward when the view was complete and then reports dismissal. Load,
 * show and reward listeners are fields read when each callback fires, so events arriving while a
 * listener is null are dropped.
 */
package com.drabenex.xmediator.mediation.mintegral.adapters.bidder

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.MintegralLoadParams
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import com.mbridge.msdk.out.MBBidRewardVideoHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoWithCodeListener

internal class RewardedBidderCustomAdapter : FullScreenCustomAdapter {

    private var rewarded: MBBidRewardVideoHandler? = null
    /**
     * Captured on each load and used by the next show; null or blank selects the no-argument
     * showFromBid.
     */
    private var rewardId: String? = null
    private var loadListener: LoadableListener? = null
    private var rewardListener: RewardListener? = null
    private var showListener: AdapterShowListener? = null

    /**
     * Logs the whole params object, not just the unit id.
     */
    override fun load(activity: Activity, loadParams: MintegralLoadParams) {
        XMediatorLogger.debug(Category.mintegral) { "RewardedBidderCustomAdapter#load: $loadParams" }
        this.rewardId = loadParams.rewardId
        // A new handler replaces the previous one on every load, and the listener is attached
        // before loadFromBid so this load's callbacks reach it.
        rewarded = MBBidRewardVideoHandler(activity, loadParams.placementId, loadParams.unitId).apply {
            setRewardVideoListener(listener)
            loadFromBid(loadParams.bidToken)
        }
    }

    /**
     * A null handler (before any load) yields false.
     */
    override val isReady: Boolean
        get() = rewarded?.isBidReady == true

    override fun show() {
        XMediatorLogger.debug(Category.mintegral) { "RewardedBidderCustomAdapter#show" }
        // isNullOrBlank covers null, "" and whitespace-only ids such as "  ". All of these take
        // the plain showFromBid path, while an id like "coins" is passed through.
        if (rewardId.isNullOrBlank()) {
            rewarded?.showFromBid()
        } else {
            rewarded?.showFromBid(rewardId)
        }
    }

    override fun setLoadListener(loadListener: LoadableListener?) {
        this.loadListener = loadListener
    }

    override fun setRewardedListener(rewardListener: RewardListener?) {
        this.rewardListener = rewardListener
    }

    override fun setShowListener(showListener: AdapterShowListener?) {
        this.showListener = showListener
    }

    /**
     * Detaches the callback object so later SDK events stop reaching the listeners; the handler
     * reference is left in place.
     */
    override fun destroy() {
        XMediatorLogger.debug(Category.mintegral) { "RewardedBidderCustomAdapter#destroy" }
        rewarded?.setRewardVideoListener(null)
    }

    /**
     * A single callback object per adapter instance, created at construction. It forwards selected
     * SDK events to the listeners.
     */
    private val listener = object : RewardVideoWithCodeListener {
        override fun onVideoLoadSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.info(Category.mintegral) { "onVideoLoadSuccess creativeId ${rewarded?.creativeIdWithUnitId} requestId: ${rewarded?.requestId} for $mbridgeIds" }
            // Load completion is reported only from onVideoLoadSuccess. The creative id comes from
            // the current handler and may be null.
            loadListener?.onLoaded(AdapterLoadInfo(rewarded?.creativeIdWithUnitId))
        }

        // Earlier load stage; it is ignored, so onLoaded is tied only to onVideoLoadSuccess.
        override fun onLoadSuccess(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onLoadSuccess mbridgeIds: $mbridgeIds" }
            // No action needed
        }

        override fun onVideoLoadFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onVideoLoadFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds"  }
            // The SDK code and message are passed unchanged into RequestFailed.
            loadListener?.onFailedToLoad(
                error = AdapterLoadError.RequestFailed(
                    code = errorCode,
                    message = errorMessage
                )
            )
        }

        override fun onShowFailWithCode(mbridgeIds: MBridgeIds?, errorCode: Int, errorMessage: String?) {
            XMediatorLogger.error(Category.mintegral) { "onShowFail with code: $errorCode errorMessage: $errorMessage for mbridgeIds: $mbridgeIds"  }
            // Only the error code reaches the show listener; the message is only logged.
            showListener?.onFailedToShow(error = AdapterShowError.ShowFailed(errorCode))
        }

        override fun onVideoAdClicked(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoAdClicked mbridgeIds: $mbridgeIds" }
            showListener?.onClicked()
        }

        override fun onAdShow(mbridgeIds: MBridgeIds) {
            XMediatorLogger.debug(Category.mintegral) { "onAdShow mbridgeIds: $mbridgeIds" }
            showListener?.onShowed()
        }

        override fun onAdClose(mbridgeIds: MBridgeIds, rewardInfo: RewardInfo) {
            XMediatorLogger.debug(Category.mintegral) { "onAdClose mbridgeIds: $mbridgeIds rewardInfo: $rewardInfo" }
            // The reward is granted only for a complete view and always before dismissal. With
            // isCompleteView true, onEarnReward fires and then onDismissed; with false, only
            // onDismissed fires.
            if (rewardInfo.isCompleteView) {
                rewardListener?.onEarnReward()
            }
            showListener?.onDismissed()
        }

        override fun onEndcardShow(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onEndcardShow mbridgeIds: $mbridgeIds" }
            // No action needed
        }

        // Completion alone grants nothing; the reward decision waits for onAdClose.
        override fun onVideoComplete(mbridgeIds: MBridgeIds?) {
            XMediatorLogger.debug(Category.mintegral) { "onVideoComplete mbridgeIds: $mbridgeIds" }
            // No action needed
        }
    }
}
