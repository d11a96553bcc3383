/*
 * Serves Pangle as a plain mediation network with no bidding step. Each create...Adapter method
 * parses the params into PangleLoadParams and updates the shared ConsentPangle state with their
 * consent. It then returns an adapter built from those params. A parse failure is returned as it
 * is and skips the consent update. Initialization takes the same path as the bidder network: parse
 * the init params, update consent, build a PAGConfig and wait for the SDK init callback.
 */
package com.drabenex.xmediator.mediation.pangle

import android.app.Activity
import android.app.Application
import android.content.Context
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleBannerAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleInterstitialAdapter
import com.drabenex.xmediator.mediation.pangle.adapter.mediation.PangleRewardedAdapter
import com.drabenex.xmediator.mediation.pangle.entities.PangleInitParams
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import com.drabenex.xmediator.mediation.pangle.utils.ConsentPangle
import com.drabenex.xmediator.mediation.pangle.utils.setDoNotSellInternal
import com.drabenex.xmediator.mediation.pangle.utils.setHasUserConsentInternal
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

class XMediatorPangleMediationNetwork : MediationNetwork {

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        when (val either = PangleLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                val pangleParams = either.value
                // Consent is updated every time an adapter is created, and before the adapter is
                // built, so each request pushes its own consent into ConsentPangle.
                ConsentPangle.updateConsent(pangleParams.consent)
                // The requested banner size goes to the adapter together with the parsed params.
                success(PangleBannerAdapter(pangleParams, bannerSize))
            }
        }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> =
        when (val either = PangleLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                // Same order as for banners: parse first, then update consent, then build. No size
                // is involved.
                val pangleParams = either.value
                ConsentPangle.updateConsent(pangleParams.consent)
                success(PangleInterstitialAdapter(pangleParams))
            }
        }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> =
        when (val either = PangleLoadParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> {
                // Same order again for rewarded ads. The parsed params are the only input the
                // adapter receives.
                val pangleParams = either.value
                ConsentPangle.updateConsent(pangleParams.consent)
                success(PangleRewardedAdapter(pangleParams))
            }
        }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> =
        when (val either = PangleInitParams.createFrom(params)) {
            is Either.Error -> error(either.error)
            is Either.Success -> initializePangle(applicationContext, either.value)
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

        // User consent is read from ConsentPangle's resolver, while do-not-sell is taken straight
        // from the parsed consent.
        pangleConfigBuilder.setHasUserConsentInternal(ConsentPangle.hasUserConsentFromResolver)
        pangleConfigBuilder.setDoNotSellInternal(pangleInitParams.consent.doNotSell)

        return pangleConfigBuilder.build()
    }

    private suspend fun initializePangle(
        applicationContext: Context,
        pangleInitParams: PangleInitParams
    ): Either<AdapterLoadError, Unit> {
        // This has to run before buildConfig, which is called inside the block below, so that
        // whatever it changes in ConsentPangle is already in place when the config reads
        // hasUserConsentFromResolver.
        ConsentPangle.updateConsent(pangleInitParams.consent)

        // The value each SDK callback passes to the continuation becomes this method's return
        // value.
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
                        // dropped.
                        continuation.resume(error(AdapterLoadError.RequestFailed(errorMessage = message)))
                    }
                }
            )
        }
    }
}
