/*
 * Connects the Pangle SDK to the mediator both as a client-side bidder and as a mediation network.
 * Each ad format has two steps. A create...BidderAdapter method builds a bidder adapter from a bid
 * slot. The matching create...Adapter method wraps a Pangle ad object that must already be in the
 * params map under a format-specific key. Initialization parses the init params, pushes their
 * consent into ConsentPangle, builds a PAGConfig and waits for the SDK init callback, while
 * isInitialized asks the SDK directly.
 */
package com.drabenex.xmediator.mediation.pangle

import android.app.Activity
import android.app.Application
import android.content.Context
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleBannerC2SAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleBannerC2SRender
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleInterstitialC2SAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleInterstitialC2SRender
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleRewardedC2SAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.bidder.PangleRewardedC2SRender
import com.drabenex.xmediator.mediation.pangle.entities.PangleInitParams
import com.drabenex.xmediator.mediation.pangle.utils.ConsentPangle
import com.drabenex.xmediator.mediation.pangle.utils.setDoNotSellInternal
import com.drabenex.xmediator.mediation.pangle.utils.setHasUserConsentInternal
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

class XMediatorPangleC2SNetwork : ClientBidderNetwork, MediationNetwork {

    private var initialized: Boolean = false
    private var context: Context? = null

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // The safe cast gives null both when the key is missing and when it holds something other
        // than a PAGBannerAd, and both cases end in the no_auction error. bannerSize is not used
        // by this method.
        val request = params["banner_request"] as? PAGBannerAd
        return if (request != null) {
            success(PangleBannerC2SRender(request))
        } else {
            error(AdapterLoadError.RequestFailed(errorMessage = "no_auction"))
        }
    }

    override suspend fun createBannerBidderAdapter(
        config: BannerBidderConfiguration
    ): Either<AdapterLoadError, BidderAdapter> {
        // Only the banner size and bid slot from the configuration are passed on, and this method
        // never returns an error.
        return success(PangleBannerC2SAdapter(config.bannerSize, config.bidSlot))
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Same lookup as for banners, using the interstitial_request key and the PAGInterstitialAd
        // type. A missing or mistyped value also gives no_auction.
        val request = params["interstitial_request"] as? PAGInterstitialAd
        return if (request != null) {
            success(PangleInterstitialC2SRender(request))
        } else {
            error(AdapterLoadError.RequestFailed(errorMessage = "no_auction"))
        }
    }

    override suspend fun createInterstitialBidderAdapter(
        config: BidderConfiguration
    ): Either<AdapterLoadError, BidderAdapter> {
        // Only the bid slot is passed on, and this method never returns an error.
        return success(PangleInterstitialC2SAdapter(config.bidSlot))
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        // Same lookup again, using the rewarded_request key and the PAGRewardedAd type.
        val request = params["rewarded_request"] as? PAGRewardedAd
        return if (request != null) {
            success(PangleRewardedC2SRender(request))
        } else {
            error(AdapterLoadError.RequestFailed(errorMessage = "no_auction"))
        }
    }

    override suspend fun createVideoBidderAdapter(
        config: BidderConfiguration
    ): Either<AdapterLoadError, BidderAdapter> {
        // Video bidding uses the rewarded bidder adapter, so a video request and a rewarded
        // request get the same adapter type here.
        return success(PangleRewardedC2SAdapter(config.bidSlot))
    }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // A parse failure is wrapped again with error() because the parsed Either carries
        // PangleInitParams while this method returns Unit. On success, the result is whatever the
        // SDK init callback reports.
        return when (val either = PangleInitParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> initializePangle(applicationContext, either.value)
        }
    }

    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // The params and context are ignored, and the answer comes only from the SDK's own init
        // state.
        return success(PAGSdk.isInitSuccess())
    }

    private fun buildConfig(pangleInitParams: PangleInitParams): PAGConfig {
        val pangleConfigBuilder = PAGConfig.Builder()
        pangleConfigBuilder.appId(pangleInitParams.appId)
        pangleConfigBuilder.debugLog(pangleInitParams.debug)
        // Multi-process support is always switched on, whatever the init params say.
        pangleConfigBuilder.supportMultiProcess(true)

        // User consent comes from ConsentPangle's resolver rather than from the params, while
        // do-not-sell comes straight from the parsed consent. Both values go through this
        // package's extension setters.
        pangleConfigBuilder.setHasUserConsentInternal(ConsentPangle.hasUserConsentFromResolver)
        pangleConfigBuilder.setDoNotSellInternal(pangleInitParams.consent.doNotSell)

        return pangleConfigBuilder.build()
    }

    private suspend fun initializePangle(
        applicationContext: Context,
        pangleInitParams: PangleInitParams
    ): Either<AdapterLoadError, Unit> {
        // This runs before buildConfig, which is called inside the block below. So whatever
        // updateConsent changes in ConsentPangle is already in place when
        // hasUserConsentFromResolver is read.
        ConsentPangle.updateConsent(pangleInitParams.consent)

        // The SDK callback hands its outcome to the continuation given by wrapCallback, and that
        // value is what this method returns.
        return wrapCallback(coroutineContext) { continuation ->
            PAGSdk.init(
                applicationContext,
                buildConfig(pangleInitParams),
                object : PAGSdk.PAGInitCallback {
                    override fun success() {
                        continuation.resume(success(Unit))
                    }

                    override fun fail(code: Int, message: String?) {
                        // Only the SDK message is kept, and it may be null. The numeric code is
                        // not carried into the error.
                        continuation.resume(error(AdapterLoadError.RequestFailed(errorMessage = message)))
                    }
                }
            )
        }
    }
}
