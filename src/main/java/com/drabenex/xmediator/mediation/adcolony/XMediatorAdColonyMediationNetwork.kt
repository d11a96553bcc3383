/*
 * Adapts AdColony to the mediation layer: each create call parses the zone id and wraps it in a
 * banner or fullscreen adapter, while initialize configures the SDK. initialize merges the
 * incoming params with the last ones held by initOrchestrator, so each configure call carries
 * every zone seen so far. It records the result only when configure succeeds. isInitialized parses
 * the same params and leaves the answer to initOrchestrator.
 */
package com.drabenex.xmediator.mediation.adcolony

import android.app.Activity
import android.app.Application
import android.content.Context
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

class XMediatorAdColonyMediationNetwork : MediationNetwork {

    private val initOrchestrator = SingleInit()

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // Interstitial and rewarded creation repeat this parsing; a missing or blank zone_id fails
        // here before any adapter exists.
        return when (val loadParams = AdColonyLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(AdColonyBannerAdapter(loadParams.value, bannerSize))
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        return when (val loadParams = AdColonyLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(AdColonyFullscreenAdapter(loadParams.value))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        return when (val loadParams = AdColonyLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(AdColonyFullscreenAdapter(loadParams.value))
        }
    }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Only an Application is accepted as the context passed to configure; any other context
        // fails at once with MISSING_APPLICATION_CONTEXT.
        if (applicationContext !is Application) {
            return error(AdapterLoadError.RequestFailed(errorMessage = "MISSING_APPLICATION_CONTEXT"))
        }
        val mergedParams: Either<AdapterLoadError, AdColonyInitParams> =
            when (val initParams = AdColonyInitParams.createFrom(params)) {
                is Either.Error -> error(initParams.error)
                is Either.Success -> {
                    // After an earlier success, merge enforces the same app id and accumulates
                    // zones: earlier zones {a} plus new zone_ids b and zone_id c give {a, b, c}. A
                    // different app id returns InvalidConfiguration before the SDK is touched.
                    val lastInitParams: AdColonyInitParams? = initOrchestrator.getLastInitParams()
                    lastInitParams?.merge(initParams.value) ?: success(initParams.value)
                }
            }
        return when (mergedParams) {
            is Either.Error -> error(mergedParams.error)
            is Either.Success -> {
                val mergedInitParams = mergedParams.value
                // The options carry test mode and the privacy settings; configure receives the app
                // id and all merged zones as varargs.
                AdColonyAppOptions()
                    .setTestModeEnabled(mergedInitParams.test)
                    .applyConsent(mergedInitParams)
                    .let { appOptions ->
                        if (AdColony.configure(applicationContext, appOptions, mergedInitParams.appId, *mergedInitParams.zoneIds.toTypedArray())) {
                            // The params are recorded only after configure returns true, so a
                            // failed configure leaves the earlier params as the next merge base.
                            initOrchestrator.wasInitializedWith(mergedInitParams)
                            success(Unit)
                        } else {
                            error(AdapterLoadError.Initialization)
                        }
                    }
            }
        }
    }

    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // Params that cannot be parsed return an error, not false.
        return when (val initParams = AdColonyInitParams.createFrom(params)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }
    }
}

/**
 * Applies only the flags that were supplied, so a null consent or do-not-sell leaves that
 * framework unset. A framework is marked required only when economicArea equals "eea" for GDPR or
 * "california" for CCPA, compared case-sensitively. Consent maps true/false to "1"/"0", and
 * do-not-sell maps them to "1-Y-"/"1-N-".
 */
private fun AdColonyAppOptions.applyConsent(initParams: AdColonyInitParams) = apply {
    // handle GDPR
    if (initParams.hasUserConsent != null) {
        setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, initParams.economicArea == "eea")
        setPrivacyConsentString(AdColonyAppOptions.GDPR, if (initParams.hasUserConsent) "1" else "0")
    }
    // handle CCPA
    if (initParams.doNotSell != null) {
        setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, initParams.economicArea == "california")
        setPrivacyConsentString(AdColonyAppOptions.CCPA, if (initParams.doNotSell) "1-Y-" else "1-N-")
    }
}
