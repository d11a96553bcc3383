/*
 * Wraps the SDK's three loaders (interstitial, rewarded and banner) so that each reports through
 * the same callback shape, PangleLoadResult. Every SDK listener feeds into loaded or failed, which
 * log the placement under the Pangle category and then call the result callback once for each SDK
 * callback. The waterfall adapters pass that Either to ifLoaded, which sends errors to the load
 * listener and successes to the adapter's own code that stores the ad.
 */
package com.drabenex.xmediator.mediation.pangle.utils

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * Loads of a Pangle placement, for the waterfall adapters and the client-side bidders alike: the
 * SDK's load callbacks come back as the loaded ad or the SDK's error.
 */
internal typealias PangleLoadResult<Ad> = (Either<AdapterLoadError, Ad>) -> Unit

/**
 * All three listeners share this, so every success logs its placement id before the caller
 * receives the ad as a success.
 */
private fun <Ad> PangleLoadResult<Ad>.loaded(placementId: String, ad: Ad) {
    XMediatorLogger.info(Category.pangle) { "onAdLoaded: $placementId" }
    this(success(ad))
}

/**
 * The SDK's code and message go unchanged into RequestFailed. A null message is printed as the
 * text null in the log and stays null in the error.
 */
private fun <Ad> PangleLoadResult<Ad>.failed(placementId: String, code: Int, message: String?) {
    XMediatorLogger.info(Category.pangle) { "onError: $placementId, code: $code, message: $message" }
    this(error(AdapterLoadError.RequestFailed(errorCode = code, errorMessage = message)))
}

/**
 * Each call builds a new request with no extra options. The listener object captures placementId
 * and onResult, so each result is tagged with the placement that was asked for.
 */
internal fun loadInterstitial(placementId: String, onResult: PangleLoadResult<PAGInterstitialAd>) =
    PAGInterstitialAd.loadAd(placementId, PAGInterstitialRequest(), object : PAGInterstitialAdLoadListener {
        override fun onAdLoaded(ad: PAGInterstitialAd) = onResult.loaded(placementId, ad)

        override fun onError(code: Int, message: String?) = onResult.failed(placementId, code, message)
    })

/**
 * Same shape as loadInterstitial. PangleRewardedAdapter and the rewarded bidder both use it, so
 * one change here affects waterfall and bidding alike.
 */
internal fun loadRewarded(placementId: String, onResult: PangleLoadResult<PAGRewardedAd>) =
    PAGRewardedAd.loadAd(placementId, PAGRewardedRequest(), object : PAGRewardedAdLoadListener {
        override fun onAdLoaded(ad: PAGRewardedAd) = onResult.loaded(placementId, ad)

        override fun onError(code: Int, message: String?) = onResult.failed(placementId, code, message)
    })

/**
 * The only loader that takes a size. The waterfall banner passes the size it was asked for.
 */
internal fun loadBanner(placementId: String, bannerSize: BannerSize, onResult: PangleLoadResult<PAGBannerAd>) =
    PAGBannerAd.loadAd(
        placementId,
        PAGBannerRequest(PAGBannerSize(bannerSize.width, bannerSize.height)),
        object : PAGBannerAdLoadListener {
            override fun onAdLoaded(ad: PAGBannerAd) = onResult.loaded(placementId, ad)

            override fun onError(code: Int, message: String?) = onResult.failed(placementId, code, message)
        },
    )

/**
 * A failed load goes to the load listener; a loaded ad to loaded.
 */
internal inline fun <Ad> Either<AdapterLoadError, Ad>.ifLoaded(loadListener: LoadableListener?, loaded: (Ad) -> Unit) {
    // Exactly one branch runs for each result. A null loadListener drops the failure, and because
    // the function is inline, loaded runs in the caller's scope.
    when (this) {
        is Either.Error -> loadListener?.onFailedToLoad(error)
        is Either.Success -> loaded(value)
    }
}
