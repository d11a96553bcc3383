/*
 * Connects the Prebid Mobile SDK to the mediation layer. initialize prepares the SDK's managers,
 * applies the timeout, log level, COPPA and renderer settings from the init params, and then
 * resumes the suspended caller from the SDK's init callback after setting the shared initialized
 * flag. Each create method gets a fresh log tag, applies child-directed consent and parses the
 * load params. On success it wraps them in a banner or fullscreen adapter; on failure it returns
 * the parse error unchanged. All settings are written to PrebidMobile's static state, so they hold
 * across every adapter in the process.
 */
package com.drabenex.xmediator.mediation.prebid_mobile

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
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.Consent
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PbmInitParams
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileLoadParams
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext

import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.api.rendering.PrebidRenderer
import org.prebid.mobile.api.rendering.pluginrenderer.PrebidMobilePluginRegister
import org.prebid.mobile.rendering.sdk.ManagersResolver
import org.prebid.mobile.rendering.sdk.SdkInitializer

class XMediatorPrebidMobileMediationNetwork : MediationNetwork {

    /**
     * Set to true only inside the SDK init callback and never reset here; isInitialized simply
     * reports its value.
     */
    val initialized = AtomicBoolean(false)

    // Tags log lines with the ad format and the last segment of a random UUID
    private fun String.getLogTag() = "$this |${UUID.randomUUID().toString().split("-").last()}|"

    /**
     * Maps the vastStrategy string to the SDK-wide media strategy. Any value other than the three
     * exact matches falls back to LOW_QUALITY, so "High" with a capital letter gives LOW_QUALITY.
     * Only the interstitial and rewarded paths call this, so banners inherit whatever strategy the
     * last fullscreen load set.
     */
    private fun setPrebidMobileConfiguration(loadParams: PrebidMobileLoadParams) {

        when (loadParams.vastStrategy) {
            "medium" -> PrebidMobile.vastMediaSelectionStrategy = PrebidMobile.VastMediaSelectionStrategy.MEDIUM_QUALITY
            "high" -> PrebidMobile.vastMediaSelectionStrategy = PrebidMobile.VastMediaSelectionStrategy.HIGH_QUALITY
            "high_limited" -> PrebidMobile.vastMediaSelectionStrategy = PrebidMobile.VastMediaSelectionStrategy.HIGH_LIMITED_QUALITY
            else -> PrebidMobile.vastMediaSelectionStrategy = PrebidMobile.VastMediaSelectionStrategy.LOW_QUALITY
        }
    }

    /**
     * This can only switch COPPA on. A false or null isChildDirected leaves the global flag
     * unchanged, so once enabled it stays enabled.
     */
    private fun updateConsent(consent: Consent) {
        if (consent.isChildDirected == true) {
            PrebidMobile.isCoppaEnabled = true
        }
    }

    private fun updateConsent(params: Map<String, Any>) {
        updateConsent(Consent.createFrom(params))
    }

    /**
     * Unlike the fullscreen paths, this skips setPrebidMobileConfiguration and passes the
     * application context and banner size instead of the activity reference.
     */
    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> = "Banner".getLogTag().run {
        updateConsent(params)
        // The receiver `this` is the tag string built by getLogTag. It goes to both the params
        // parser and the adapter, so their log lines share one tag.
        when (val loadParams = PrebidMobileLoadParams.createFrom(params, logTag = this)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(
                PrebidMobileBannerAdapter(loadParams.value, application.applicationContext, bannerSize, this)
            )
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> = "Interstitial".getLogTag().run {
        updateConsent(params)
        when (val loadParams = PrebidMobileLoadParams.createFrom(params, logTag = this)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> {
                setPrebidMobileConfiguration(loadParams.value)
                success(PrebidMobileFullscreenAdapter(loadParams.value, activityWeakReference, this))
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> = "Rewarded".getLogTag().run {
        updateConsent(params)
        // Passing isRewarded = true is the only difference from the interstitial path; both paths
        // build a PrebidMobileFullscreenAdapter.
        when (val loadParams = PrebidMobileLoadParams.createFrom(params, isRewarded = true, logTag = this)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> {
                setPrebidMobileConfiguration(loadParams.value)
                success(PrebidMobileFullscreenAdapter(loadParams.value, activityWeakReference, this))
            }
        }
    }

    /**
     * wrapCallback suspends the caller until safeContinuation.resume runs, which happens only in
     * the SDK init callback below.
     */
    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ) = wrapCallback<Either<AdapterLoadError, Unit>>(coroutineContext) { safeContinuation ->

        ManagersResolver.getInstance().prepare(applicationContext)

        val initParams = PbmInitParams.createFrom(params)

        // The timeout is applied globally, before any banner is created.
        PrebidMobile.bannerTimeout = initParams.bannerTimeout

        if (initParams.debug) {
            PrebidMobile.setLogLevel(PrebidMobile.LogLevel.DEBUG)
        }

        updateConsent(initParams.consent)

        // The PrebidRenderer plugin is registered unless the init params disable it through this
        // flag.
        if (!initParams.isFixBannerTimeoutDisabled) {
            PrebidMobilePluginRegister.getInstance().registerPlugin(PrebidRenderer())
        }

        "initialize".getLogTag().let { logTag ->
            XMediatorLogger.info(Category.prebidMobile) { "$logTag on init" }

            // The callback's status is only logged, and the caller is resumed with success
            // whatever that status is.
            SdkInitializer.initSync(applicationContext) {
                XMediatorLogger.info(Category.prebidMobile) { "$logTag init status: $it" }
                // This flag flips only inside the SDK callback, so isInitialized stays false until
                // that callback runs; it is set before the caller is resumed.
                initialized.set(true)
                safeContinuation.resume(success(Unit))
            }
        }

    }

    /**
     * Ignores params and applicationContext and reads only the flag, so it returns false until the
     * SDK init callback has run.
     */
    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> = success(initialized.get())
}
