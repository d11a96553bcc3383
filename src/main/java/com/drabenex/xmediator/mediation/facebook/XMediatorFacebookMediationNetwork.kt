/*
 * Connects the mediation core to the Facebook Audience Network SDK. It initializes the SDK,
 * reports whether the SDK is initialized, and builds interstitial, banner, rewarded and
 * server-bidder adapters. Each entry point that receives params first rejects child-directed
 * requests, then parses the params into init or load settings and returns any parse failure as its
 * error. initialize starts a bidder-token warm-up on a scope owned by this object and suspends
 * until the SDK's init callback fires. Adapter creation sets the SDK's global test mode before
 * building the adapter.
 */
package com.drabenex.xmediator.mediation.facebook

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.facebook.utils.BidderTokenProviderCache
import com.drabenex.xmediator.mediation.facebook.utils.facebook
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class XMediatorFacebookMediationNetwork : ServerBidderNetwork, MediationNetwork {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later launches; the
     * scope is not tied to any caller, so launched work can outlive initialize.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Filled in the background by initialize, after the cache's own initialize and then a token
     * fetch.
     */
    internal val bidderTokenProviderCache = BidderTokenProviderCache()

    /**
     * The interstitial, video and banner bidder variants all wrap the same kind of adapter, each
     * call a fresh instance, and never return an error.
     */
    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        createServerBidderAdapter().success()

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>,
    ): Either<AdapterLoadError, Unit> {
        // Checked first, so a child-directed request neither warms the token nor touches the SDK.
        if (isChildDirected(params)) {
            return requestFailed()
        }

        val facebookParams = FacebookInitParams.createFrom(params as? Map<String, String>)
        // Warm up the bidder token in the background while the SDK initializes
        coroutineScope.launch {
            // Launched before params are checked, so the token warm-up runs even when parsing
            // fails below.
            bidderTokenProviderCache.initialize(applicationContext)
            bidderTokenProviderCache.fetchBidderToken()
        }
        // A parse error is returned as is; on success this suspends until the SDK reports its init
        // result.
        return when (facebookParams) {
            is Either.Error -> facebookParams.error.error()
            is Either.Success -> initializeFacebook(facebookParams.value, applicationContext)
        }
    }

    /**
     * Ignores params and asks the SDK directly.
     */
    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context,
    ): Either<AdapterLoadError, Boolean> =
        AudienceNetworkAds.isInitialized(applicationContext).success()

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, InterstitialAdapter> {
        if (isChildDirected(params)) {
            return requestFailed()
        }

        // A missing params map becomes an empty map, leaving createFrom to decide what is
        // required.
        val loadParams: Either<AdapterLoadError, FacebookLoadParams> =
            when (val result = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
                is Either.Error -> result.error.error()
                is Either.Success -> {
                    // Test mode is a global SDK setting, so whichever adapter was created last
                    // decides it for all formats.
                    setTestMode(result.value)
                    result.value.success()
                }
            }
        // Construction itself cannot fail; only the child-directed check and param parsing produce
        // errors.
        return when (loadParams) {
            is Either.Error -> loadParams.error.error()
            is Either.Success -> FacebookInterstitialAdapter(application, loadParams.value).success()
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> {
        if (isChildDirected(params)) {
            return requestFailed()
        }

        // Same flow as the interstitial path, ending in a banner adapter.
        val loadParams: Either<AdapterLoadError, FacebookLoadParams> =
            when (val result = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
                is Either.Error -> result.error.error()
                is Either.Success -> {
                    setTestMode(result.value)
                    result.value.success()
                }
            }
        return when (loadParams) {
            is Either.Error -> loadParams.error.error()
            is Either.Success -> FacebookBannerAdapter(application, loadParams.value).success()
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, RewardedAdapter> {
        if (isChildDirected(params)) {
            return requestFailed()
        }

        // Same flow as the interstitial path, ending in a rewarded adapter.
        val loadParams: Either<AdapterLoadError, FacebookLoadParams> =
            when (val result = FacebookLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
                is Either.Error -> result.error.error()
                is Either.Success -> {
                    setTestMode(result.value)
                    result.value.success()
                }
            }
        return when (loadParams) {
            is Either.Error -> loadParams.error.error()
            is Either.Success -> FacebookRewardedAdapter(application, loadParams.value).success()
        }
    }

    /**
     * Typed with Nothing as the success value, so one error fits every return type above.
     */
    private fun requestFailed(): Either<AdapterLoadError, Nothing> = AdapterLoadError.RequestFailed(
        100200,
        "coppa_not_supported",
        "Is child directed set to true but not supported by the network"
    ).error()

    private fun setTestMode(loadParams: FacebookLoadParams) =
        AdSettings.setTestMode(loadParams.isTest)

    /**
     * Only a Boolean true counts; a missing key or the string "true" is treated as not
     * child-directed.
     */
    private fun isChildDirected(params: Map<String, Any?>) =
        params["com_weldedor_xmediator_is_child_directed"] == true

    private fun createServerBidderAdapter(): ServerBidderAdapter =
        ServerBidderAdapterForNetwork(this)

    private suspend fun initializeFacebook(
        initParams: FacebookInitParams,
        applicationContext: Context,
    ): Either<AdapterLoadError.Initialization, Unit> {
        // wrapCallback suspends the caller until the continuation is resumed from the SDK
        // listener.
        return wrapCallback(coroutineContext) { continuation ->
            val facebookInitializeSettingsBuilder =
                AudienceNetworkAds.buildInitSettings(applicationContext)
                    .withPlacementIds(initParams.placementIds.toList())
                    .withMediationService(initParams.mediationName)

            // The listener turns the SDK's init result into an Either and resumes the suspended
            // caller with it.
            facebookInitializeSettingsBuilder.withInitListener { result ->
                val facebookMediationResult: Either<AdapterLoadError.Initialization, Unit> =
                    if (result.isSuccess) {
                        // Type arguments are spelled out because nothing else fixes the error type
                        // of this success value.
                        Unit.success<Unit, AdapterLoadError.Initialization>()
                            .also { XMediatorLogger.debug(Category.facebook) { "Initialization success" } }
                    } else {
                        // The SDK's message is only logged; the returned Initialization error does
                        // not carry it.
                        XMediatorLogger.error(Category.facebook) { "Initialization: error ${result.message} $result." }
                        AdapterLoadError.Initialization.error()
                    }
                continuation.resume(facebookMediationResult)
            }

            // Called last, after the listener is attached, so the result has a listener to reach
            // the waiting caller.
            facebookInitializeSettingsBuilder.initialize()
        }
    }
}
