/*
 * Builds AppLovin MAX postbid ad adapters for the mediation core, initializes the MAX SDK, and
 * forwards app events and user-id updates to it through MaxSdkFacade. Each create call first
 * stores the caller's activity reference and calls MaxSdkFacade.prepare. It then parses the
 * request parameters into PostbidParams and wraps a MAX ad object in a format-specific adapter,
 * seeded with any APS response for the slot. Both initialize and isInitialized derive the
 * AdapterSettings flags from which keys are present in the parameter map. A single activity
 * reference lives in the companion object, so every instance shares it, and the latest create call
 * or successful initialize decides which activity trackEvent, update and context resolution see.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.app.Application
import android.content.Context

import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.domain.appopen.AppOpenAdapter
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.ConfigurableMediationNetwork
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterConfiguration
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterEventTracker
import com.drabenex.xmediator.core.domain.mediation.MediationAdapterProperty
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.internal.AdapterConfig
import com.drabenex.xmediator.mediation.applovin.internal.AdapterSettings
import com.drabenex.xmediator.mediation.applovin.internal.ApplovinAppOpenAdapter
import com.drabenex.xmediator.mediation.applovin.internal.AppOpenAdapterCore
import com.drabenex.xmediator.mediation.applovin.internal.MaxSdkFacade
import com.drabenex.xmediator.mediation.applovin.internal.maxPostbid
import com.drabenex.xmediator.mediation.applovin.max.MaxBanner
import com.drabenex.xmediator.mediation.applovin.max.MaxInterstitial
import com.drabenex.xmediator.mediation.applovin.max.MaxParamParser
import com.drabenex.xmediator.mediation.applovin.max.MaxRewarded
import com.drabenex.xmediator.mediation.applovin.max.PostbidParams
import com.drabenex.xmediator.mediation.applovin.max.postbid.MaxPostbidBannerAdapter
import com.drabenex.xmediator.mediation.applovin.max.postbid.MaxPostbidInterstitialAdapter
import com.drabenex.xmediator.mediation.applovin.max.postbid.MaxPostbidRewardedAdapter
import com.drabenex.xmediator.mediation.applovin.max.aps.MaxMediationAPS

import java.lang.ref.WeakReference

/**
 * Serves as the network entry point, adapter factory and event tracker at once; instances hold no
 * state of their own, since the activity reference and log tag live in the companion object.
 */
open class XMediatorMaxPostbidMediationNetwork : ConfigurableMediationNetwork, MediationNetwork,
    MediationAdapterEventTracker {

    override suspend fun createAppOpenAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, AppOpenAdapter> {
        // Overwritten first, so resolveContext below already prefers this request's activity; the
        // previous reference is replaced even if parsing then fails.
        activityRef = activityWeakReference
        MaxSdkFacade.prepare(params, resolveContext(application), logTag)
        // A parse failure is returned unchanged to the caller and no MAX object is built.
        return when (val parsed = MaxParamParser.toPostbidParams(params)) {
            is Either.Error -> parsed.error.error()
            is Either.Success -> {
                val requestParams = parsed.value
                // The context is resolved again here rather than reused from the prepare call;
                // both give the same activity unless it is collected in between.
                val appOpen = AppOpenAdapterCore(
                    adUnitId = requestParams.adUnitId,
                    logTag = logTag,
                    postbidResponse = popApsResponse(requestParams),
                    context = resolveContext(application)
                )
                ApplovinAppOpenAdapter(appOpen).success()
            }
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        activityRef = activityWeakReference
        MaxSdkFacade.prepare(params, resolveContext(application), logTag)
        return when (val parsed = MaxParamParser.toPostbidParams(params)) {
            is Either.Error -> parsed.error.error()
            is Either.Success -> {
                val requestParams = parsed.value
                // Only the banner passes the parsed adSpace on, as its placement; bannerSize is
                // forwarded unchanged.
                val banner = MaxBanner(
                    adUnitId = requestParams.adUnitId,
                    context = resolveContext(application),
                    size = bannerSize,
                    category = logTag,
                    placement = requestParams.adSpace,
                    localExtraParams = popApsResponse(requestParams)
                )
                MaxPostbidBannerAdapter(banner).success()
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        activityRef = activityWeakReference
        MaxSdkFacade.prepare(params, resolveContext(application), logTag)
        return when (val parsed = MaxParamParser.toPostbidParams(params)) {
            is Either.Error -> parsed.error.error()
            is Either.Success -> {
                val requestParams = parsed.value
                // Constructor arguments are evaluated in order, so when the activity has been
                // collected the function returns AdapterLoadError.Unexpected before popApsResponse
                // is ever called for this slot.
                val interstitial = MaxInterstitial(
                    adUnitId = requestParams.adUnitId,
                    activity = activityWeakReference.get() ?: return AdapterLoadError.Unexpected.error(),
                    appLovinSdk = AppLovinSdk.getInstance(application),
                    category = logTag,
                    localExtraParams = popApsResponse(requestParams)
                )
                MaxPostbidInterstitialAdapter(interstitial).success()
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        activityRef = activityWeakReference
        MaxSdkFacade.prepare(params, resolveContext(application), logTag)
        return when (val parsed = MaxParamParser.toPostbidParams(params)) {
            is Either.Error -> parsed.error.error()
            is Either.Success -> {
                val requestParams = parsed.value
                // Same early exit as the interstitial path: a cleared activity reference yields
                // AdapterLoadError.Unexpected, because MaxRewarded takes a live Activity rather
                // than a Context.
                val rewarded = MaxRewarded(
                    adUnitId = requestParams.adUnitId,
                    activity = activityWeakReference.get() ?: return AdapterLoadError.Unexpected.error(),
                    appLovinSdk = AppLovinSdk.getInstance(application),
                    category = logTag,
                    localExtraParams = popApsResponse(requestParams)
                )
                MaxPostbidRewardedAdapter(rewarded).success()
            }
        }
    }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // The companion helper stores the activity reference, and only after the parameters pass
        // validation.
        return initializeAdapter(
            network = this,
            parametersMap = params,
            context = applicationContext,
            activityRef = activity
        )
    }

    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // Invalid parameters come back as an error rather than false, so callers can tell a bad
        // configuration from an uninitialized SDK.
        return when (val validation = MaxSdkFacade.validateParams(params)) {
            is Either.Error -> validation.error.error()
            is Either.Success -> {
                // Only the presence of each key matters, never its value: a map holding
                // "adapter_max_log_html_disabled" to "false" still turns HTML logging off. These
                // assignments repeat the ones in initializeAdapter, so a change to one block must
                // be mirrored in the other.
                AdapterSettings.apply {
                    creativeJsonEnabled = params.containsKey("adapter_max_creative_json")
                    logHtmlEnabled = !params.containsKey("adapter_max_log_html_disabled")
                    logJsonEnabled = !params.containsKey("adapter_max_log_json_disabled")
                    schedulePollEnabled = params.containsKey("adapter_max_schedule_poll_enabled")
                    skipDuplicateInjectEnabled = !params.containsKey("adapter_max_skip_duplicate_inject_disabled")
                    fixBannerDestroyEnabled = !params.containsKey("adapter_max_fix_banner_destroy_disabled")
                    eventParamsAsStringEnabled = params.containsKey("adapter_max_event_params_as_string")
                    invalidAdValidationEnabled = !MaxSdkFacade.isAdValidationDisabled()
                        && !params.containsKey("adapter_max_invalid_ad_validation_disabled")
                }
                MaxSdkFacade.prepare(params, resolveContext(applicationContext), logTag)
                // The answer is whatever MaxSdkFacade.isSdkInitialized reports for the parsed
                // config. A config parse error is returned as an error after the settings above
                // have already been changed.
                when (val config = MaxConfig.MaxConfigParser.parse(params)) {
                    is Either.Error -> config.error.error()
                    is Either.Success -> MaxSdkFacade.isSdkInitialized(applicationContext, config.value)
                }
            }
        }
    }

    override fun trackEvent(event: AppEvent) {
        // Events are dropped with a warning when no activity has been stored or it has been
        // garbage-collected; the application context is never used as a fallback here.
        val activity = activityRef?.get()
        if (activity == null) {
            XMediatorLogger.warning(logTag) { skippedEventMessage(event) }
            return
        }
        MaxSdkFacade.trackEvent(event, activity)
    }

    override fun update(configuration: MediationAdapterConfiguration) {
        XMediatorLogger.debug(logTag) { configurationUpdateMessage(configuration) }
        val userId = configuration.userId
        // Only an Updated user id is acted on. A null or empty value, or a missing activity,
        // leaves the MAX user id unchanged without any log.
        if (userId is MediationAdapterProperty.Updated<*>) {
            val newUserId = userId.value as String?
            if (!newUserId.isNullOrEmpty()) {
                val activity = activityRef?.get()
                if (activity != null) {
                    MaxSdkFacade.setUserId(activity, newUserId)
                }
            }
        }
    }

    /**
     * Falls back to the given context only when no activity is stored or it has been collected.
     * For example, initialize with a cleared reference hands the application context to
     * initializeSdk.
     */
    private fun resolveContext(context: Context): Context = activityRef?.get() ?: context

    private fun configurationUpdateMessage(configuration: MediationAdapterConfiguration): String =
        "$this update configuration: $configuration"

    companion object {

        /**
         * Shared by all instances: every create call and every successful initialize write it, and
         * trackEvent, update and resolveContext read it.
         */
        private var activityRef: WeakReference<Activity>? = null

        private val logTag: Category = Category.maxPostbid

        private suspend fun initializeAdapter(
            network: XMediatorMaxPostbidMediationNetwork,
            parametersMap: Map<String, Any>,
            context: Context,
            activityRef: WeakReference<Activity>?
        ): Either<AdapterLoadError, Unit> {
            // The parsed configuration is applied before the parameters are validated
            val configResult = MaxConfig.MaxConfigParser.parse(parametersMap)
            if (configResult is Either.Success) {
                AdapterConfig.configure(context, configResult.value)
            }

            // An invalid map returns here, leaving activityRef and AdapterSettings exactly as an
            // earlier call set them.
            val validation = MaxSdkFacade.validateParams(parametersMap)
            if (validation is Either.Error) {
                return validation.error.error()
            }

            // Unlike the create calls, this assignment accepts null, which clears any activity
            // stored earlier.
            this.activityRef = activityRef

            AdapterSettings.apply {
                creativeJsonEnabled = parametersMap.containsKey("adapter_max_creative_json")
                logHtmlEnabled = !parametersMap.containsKey("adapter_max_log_html_disabled")
                logJsonEnabled = !parametersMap.containsKey("adapter_max_log_json_disabled")
                schedulePollEnabled = parametersMap.containsKey("adapter_max_schedule_poll_enabled")
                skipDuplicateInjectEnabled =
                    !parametersMap.containsKey("adapter_max_skip_duplicate_inject_disabled")
                fixBannerDestroyEnabled =
                    !parametersMap.containsKey("adapter_max_fix_banner_destroy_disabled")
                eventParamsAsStringEnabled =
                    parametersMap.containsKey("adapter_max_event_params_as_string")
                // Invalid-ad validation is off whenever the SDK's own ad validation is off, whether
                // or not the key is present.
                invalidAdValidationEnabled = !MaxSdkFacade.isAdValidationDisabled()
                    && !parametersMap.containsKey("adapter_max_invalid_ad_validation_disabled")
            }
            // A config parse error is reported only at this point, after the settings were
            // applied, so the settings change even though the SDK is not initialized. On success,
            // the SDK starts with the stored activity if it is still alive.
            return when (configResult) {
                is Either.Error -> configResult.error.error()
                is Either.Success -> {
                    MaxSdkFacade.initializeSdk(network.resolveContext(context), configResult.value)
                    Unit.success()
                }
            }
        }

        private fun skippedEventMessage(event: AppEvent): String =
            "Skipping app event tracking because no context is available for event: ${event.name}"

        /**
         * Returns an empty map when the request has no slotId or MaxMediationAPS has no response
         * for it. Otherwise it returns a single entry built from the returned pair; for example, a
         * pair ("k", v) for slot "s1" gives mapOf("k" to v).
         */
        private fun popApsResponse(requestParams: PostbidParams): Map<String, Any> =
            requestParams.slotId?.let {
                MaxMediationAPS.popResponseFor(it)?.let { response ->
                    mapOf(response.first to response.second)
                } ?: emptyMap<String, Any>()
            } ?: emptyMap()
    }
}
