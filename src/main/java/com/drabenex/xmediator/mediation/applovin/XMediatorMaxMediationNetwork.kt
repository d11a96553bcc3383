/*
 * Connects the AppLovin MAX SDK to the mediation layer. It validates and parses the network
 * parameters, copies feature flags into AdapterSettings, starts or checks the SDK, and builds
 * waterfall adapters and client-bidder adapters for interstitial, rewarded and banner ads. The
 * companion object keeps state that later calls read: the last activity reference and the
 * application context passed in. Either initialize or isInitialized has to run before
 * createBannerBidderAdapter can fall back to applicationContext. resolveContext uses the held
 * activity, while it is still alive, in place of the context that was passed in.
 */
package com.drabenex.xmediator.mediation.applovin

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
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.mediation.applovin.internal.AdapterConfig
import com.drabenex.xmediator.mediation.applovin.internal.AdapterSettings
import com.drabenex.xmediator.mediation.applovin.internal.MaxSdkFacade
import com.drabenex.xmediator.mediation.applovin.internal.maxCategory
import com.drabenex.xmediator.mediation.applovin.max.MaxBanner
import com.drabenex.xmediator.mediation.applovin.max.MaxBannerAdapter
import com.drabenex.xmediator.mediation.applovin.max.MaxInterstitial
import com.drabenex.xmediator.mediation.applovin.max.MaxInterstitialAdapter
import com.drabenex.xmediator.mediation.applovin.max.MaxParamParser
import com.drabenex.xmediator.mediation.applovin.max.MaxRewarded
import com.drabenex.xmediator.mediation.applovin.max.MaxRewardedAdapter
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableBanner
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableInterstitial
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBiddableRewarded
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxClientBidderAdapter
import java.lang.ref.WeakReference

/**
 * Implements both the waterfall network and the client-bidder network, so the same companion state
 * serves both paths.
 */
class XMediatorMaxMediationNetwork : ClientBidderNetwork, MediationNetwork {
    override suspend fun initialize(
        params: Map<String, Any>,
        context: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Stored first, even when validation fails, so createBannerBidderAdapter later has a
        // context to fall back on.
        applicationContext = context

        // The config is parsed before validation. On success AdapterConfig is configured even if
        // the SDK parameters are then rejected. A parse error is held until the final return.
        val config = MaxConfig.MaxConfigParser.parse(params)
        when (config) {
            is Either.Error -> Unit
            is Either.Success -> AdapterConfig.configure(context, config.value)
        }

        // A validation failure returns at once, before activityRef and any AdapterSettings flag
        // are touched.
        when (val validation = MaxSdkFacade.validateParams(params)) {
            is Either.Error -> return error(validation.error)
            is Either.Success -> Unit
        }

        XMediatorLogger.debug(logTag) { "initialize XMediatorMaxMediationNetwork" }
        // Saved only after validation passes, so a rejected call keeps the activity held earlier.
        activityRef = activity

        // Only the presence of a key counts, never its value. Keys ending in "_disabled" turn off
        // a flag that is on by default, and the other keys turn one on. For example, a map that
        // holds "adapter_max_log_html_disabled" with the value false still sets logHtmlEnabled to
        // false.
        AdapterSettings.creativeJsonEnabled = params.containsKey("adapter_max_creative_json")
        AdapterSettings.logHtmlEnabled = !params.containsKey("adapter_max_log_html_disabled")
        AdapterSettings.logJsonEnabled = !params.containsKey("adapter_max_log_json_disabled")
        AdapterSettings.schedulePollEnabled = params.containsKey("adapter_max_schedule_poll_enabled")
        AdapterSettings.skipDuplicateInjectEnabled = !params.containsKey("adapter_max_skip_duplicate_inject_disabled")
        AdapterSettings.fixBannerDestroyEnabled = !params.containsKey("adapter_max_fix_banner_destroy_disabled")
        AdapterSettings.eventParamsAsStringEnabled = params.containsKey("adapter_max_event_params_as_string")
        // Both conditions must hold: the facade must not report ad validation as disabled, and the
        // opt-out key must be absent.
        AdapterSettings.invalidAdValidationEnabled = !MaxSdkFacade.isAdValidationDisabled() && !params.containsKey("adapter_max_invalid_ad_validation_disabled")

        // A config parse error is only reported once the SDK parameters have been validated.
        return when (config) {
            is Either.Error -> error(config.error)
            is Either.Success -> {
                // Reached only when both validation and config parsing succeed. The SDK starts
                // with the held activity if one is alive, else with the given context.
                MaxSdkFacade.initializeSdk(resolveContext(context), config.value)
                success(Unit)
            }
        }
    }

    /**
     * Checks run in order: SDK parameter validation, then the flag and prepare steps, then config
     * parsing, then the SDK query. The first failure is the error that is returned.
     */
    override suspend fun isInitialized(
        params: Map<String, Any>,
        context: Context
    ): Either<AdapterLoadError, Boolean> {
        // Set here too, so calling isInitialized alone is enough for the banner bidder fallback.
        applicationContext = context

        return with(MaxSdkFacade.validateParams(params)) {
            when (this) {
                is Either.Error -> error(this.error)
                is Either.Success -> {

                    // Recomputed from the same keys as in initialize, so this path leaves
                    // AdapterSettings in the same state as initialize would.
                    AdapterSettings.creativeJsonEnabled = params.containsKey("adapter_max_creative_json")
                    AdapterSettings.logHtmlEnabled = !params.containsKey("adapter_max_log_html_disabled")
                    AdapterSettings.logJsonEnabled = !params.containsKey("adapter_max_log_json_disabled")
                    AdapterSettings.schedulePollEnabled = params.containsKey("adapter_max_schedule_poll_enabled")
                    AdapterSettings.skipDuplicateInjectEnabled = !params.containsKey("adapter_max_skip_duplicate_inject_disabled")
                    AdapterSettings.fixBannerDestroyEnabled = !params.containsKey("adapter_max_fix_banner_destroy_disabled")
                    AdapterSettings.eventParamsAsStringEnabled = params.containsKey("adapter_max_event_params_as_string")
                    AdapterSettings.invalidAdValidationEnabled = !MaxSdkFacade.isAdValidationDisabled() && !params.containsKey("adapter_max_invalid_ad_validation_disabled")

                    // Runs before the config is parsed, so prepare still happens when the parse
                    // then fails.
                    MaxSdkFacade.prepare(params, resolveContext(context), logTag)

                    with(MaxConfig.MaxConfigParser.parse(params)) {
                        when (this) {
                            is Either.Error -> error(this.error)
                            is Either.Success -> {
                                // The facade's answer becomes the whole result of isInitialized.
                                MaxSdkFacade.isSdkInitialized(context, this.value)
                            }
                        }
                    }
                }
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        createConfiguration: Map<String, Any>,
        application: Application,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Each create call replaces activityRef, so the bidder adapters built later use the most
        // recent activity.
        activityRef = activity
        // The SDK is prepared with the create parameters before they are parsed into ad
        // parameters.
        MaxSdkFacade.prepare(createConfiguration, resolveContext(application), logTag)

        // A parse failure is passed on unchanged and no adapter is built.
        return when (val adapter = MaxParamParser.toInterstitialParams(createConfiguration)) {
            is Either.Error -> error(adapter.error)
            is Either.Success -> success(MaxInterstitialAdapter(adapter.value))
        }
    }

    override suspend fun createRewardedAdapter(
        createConfiguration: Map<String, Any>,
        application: Application,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        activityRef = activity
        // Same order as the interstitial path: store the activity, prepare, parse.
        MaxSdkFacade.prepare(createConfiguration, resolveContext(application), logTag)

        return when (val adapter = MaxParamParser.toRewardedParams(createConfiguration)) {
            is Either.Error -> error(adapter.error)
            is Either.Success -> success(MaxRewardedAdapter(adapter.value))
        }
    }

    override suspend fun createBannerAdapter(
        size: BannerSize,
        createConfiguration: Map<String, Any>,
        application: Application,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        activityRef = activity
        // Same order as the interstitial path. The banner adapter is built from the parsed
        // parameters alone.
        MaxSdkFacade.prepare(createConfiguration, resolveContext(application), logTag)

        return when (val adapter = MaxParamParser.toBannerParams(createConfiguration)) {
            is Either.Error -> error(adapter.error)
            is Either.Success -> success(MaxBannerAdapter(adapter.value))
        }
    }

    override suspend fun createInterstitialBidderAdapter(configuration: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> {
        XMediatorLogger.debug(logTag) { "createInterstitialBidderAdapter" }

        // The ad is only wrapped here and not loaded. The bid ID from the slot is the MAX ad
        // unit; a full-screen ad needs the activity: the bidding ad's, else the one last held.
        val activity = configuration.activityWeakReference?.get() ?: activityRef?.get() ?: return error(AdapterLoadError.Unexpected)
        // Three layers: the MAX ad, its biddable wrapper, and the client-bidder adapter that
        // carries the same bid slot. No local extra parameters are passed.
        return success(
            MaxBiddableInterstitial(
                MaxInterstitial(
                    adUnitId = configuration.bidSlot.bidID,
                    activity = activity,
                    appLovinSdk = AppLovinSdk.getInstance(activity),
                    category = logTag,
                    localExtraParams = emptyMap()
                )
            ).let {
                MaxClientBidderAdapter(
                    ad = it,
                    bidSlot = configuration.bidSlot
                )
            }
        )
    }

    override suspend fun createVideoBidderAdapter(configuration: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> {
        XMediatorLogger.debug(logTag) { "createVideoBidderAdapter" }

        // As for interstitials, the call fails with Unexpected when neither the configuration's
        // activity nor the held one is still alive.
        val activity = configuration.activityWeakReference?.get() ?: activityRef?.get() ?: return error(AdapterLoadError.Unexpected)
        return success(
            MaxBiddableRewarded(
                MaxRewarded(
                    adUnitId = configuration.bidSlot.bidID,
                    activity = activity,
                    appLovinSdk = AppLovinSdk.getInstance(activity),
                    category = logTag,
                    localExtraParams = emptyMap()
                )
            ).let {
                MaxClientBidderAdapter(
                    ad = it,
                    bidSlot = configuration.bidSlot
                )
            }
        )
    }

    /**
     * Unlike the full-screen cases, this never returns an error. If no activity is alive it uses
     * applicationContext, which throws UninitializedPropertyAccessException when neither
     * initialize nor isInitialized has run.
     */
    override suspend fun createBannerBidderAdapter(configuration: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        success(
            MaxBiddableBanner(
                MaxBanner(
                    adUnitId = configuration.bidSlot.bidID,
                    context = activityRef?.get() ?: applicationContext,
                    size = configuration.bannerSize,
                    category = logTag,
                    placement = null,
                    localExtraParams = emptyMap()
                )
            ).let {
                MaxClientBidderAdapter(
                    ad = it,
                    bidSlot = configuration.bidSlot
                )
            }
        )

    /**
     * For example, if the held activity has been collected, get() returns null and the given
     * context is used.
     */
    private fun resolveContext(context: Context): Context = activityRef?.get() ?: context

    companion object {
        /**
         * A weak reference, so holding it here does not keep a finished activity in memory. Every
         * create call and a successful initialize overwrite it.
         */
        var activityRef: WeakReference<Activity>? = null
        /**
         * lateinit: reading it before the first initialize or isInitialized call throws.
         */
        lateinit var applicationContext: Context

        /**
         * Whether destroying a full-screen ad also destroys its MAX ad.
         */
        var destroyFullscreen = true
        /**
         * Passed as the category to every MAX ad built here and used as the debug log tag.
         */
        val logTag: Category = Category.maxCategory
    }
}
