/*
 * Connects the mediation core to the IronSource SDK. It initializes the SDK, pushes privacy
 * signals into it, supplies bidding tokens for server-side auctions, and builds banner,
 * interstitial and rewarded adapters. initialize must run first: it creates the shared
 * ConsentResolver, applies consent including do-not-sell, and then delegates to
 * IronSourceInitializer, whose lastInitParams later supply the context for bidding tokens. Each
 * create*Adapter call reapplies AC consent and the child-directed flags from its own params. It
 * then parses those params and picks a bidding adapter when a payload is present, or a non-bidding
 * adapter otherwise.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.consent.ConsentResolver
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
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.bidding.IronSourceBannerBiddingAdapter
import com.drabenex.xmediator.mediation.ironsource.bidding.IronSourceInterstitialBiddingAdapter
import com.drabenex.xmediator.mediation.ironsource.bidding.IronSourceRewardedBiddingAdapter
import com.drabenex.xmediator.mediation.ironsource.init.IronSourceInitializer
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.unity3d.ironsourceads.IronSourceAds

import java.lang.ref.WeakReference

internal class XMediatorIronSourceMediationNetwork : ServerBidderNetwork, MediationNetwork {

    /**
     * The same initializer answers isInitialized and keeps lastInitParams for token requests, so
     * its state must live as long as this network object.
     */
    private val initializer = IronSourceInitializer()
    /**
     * Built by the first initialize whose context resolves to an Application. While it is null, AC
     * consent lookups yield null and no consent is sent to the SDK.
     */
    private var consentResolver: ConsentResolver? = null


    /**
     * One factory serves banner, interstitial and video bidding. Each create*ServerBidderAdapter
     * call gets a fresh object, but all of them read the same initializer state.
     */
    private fun createServerBidderAdapter(): ServerBidderAdapter =
        object : ServerBidderAdapter {
            override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
                // Takes its context from the params of the last initialization, so the token
                // depends on initialize having run.
                val bid = IronSource.getISDemandOnlyBiddingData(initializer.lastInitParams?.applicationContext)
                // A null or blank token is reported as an Initialization error rather than sent as
                // an empty buyer_uid.
                return if (bid.isNullOrBlank()) {
                    error(AdapterLoadError.Initialization)
                } else {
                    // The token reaches the auction under the single key buyer_uid.
                    success(
                        ServerBidderAdapterResponse(
                            mapOf("buyer_uid" to bid)
                        )
                    )
                }
            }
        }

    private fun setDoNotSell(doNotSell: Boolean?) {
        // Null leaves the SDK setting untouched; true and false are sent as the strings "true" and
        // "false".
        doNotSell?.let { IronSourceAds.setMetaData("do_not_sell", if (it) "true" else "false") }
    }

    private fun setHasUserConsent(hasUserConsent: Boolean?) {
        hasUserConsent?.let { IronSourceAds.setConsent(it) }
    }

    private fun setIsChildDirected(isChildDirected: Boolean?) {
        // Both keys always get the same value. For example, true sets is_child_directed and
        // is_deviceid_optout to "true", while null sets neither.
        isChildDirected?.let {
            IronSourceAds.setMetaData("is_child_directed", if (it) "true" else "false")
            IronSourceAds.setMetaData("is_deviceid_optout", if (it) "true" else "false")
        }
    }

    /**
     * Looks up AC consent for the configured vendor id and forwards it. The log line is written
     * even when no vendor id is set, and then holds only the prefix. For example, vendor 42 with
     * consent true logs "Setting setHasUserConsent of vendorId: 42 with value: true".
     */
    private fun updateWithConsentResolver() {
        val processLog = StringBuilder("Setting setHasUserConsent of vendorId:")
        Consent.acVendorId?.let { vendorId ->
            processLog.append(" $vendorId")
            val hasAcConsent = consentResolver?.getAcConsent(vendorId)
            processLog.append(" with value: $hasAcConsent")
            setHasUserConsent(hasAcConsent)
        }
        XMediatorLogger.debug(Category.ironSource) { processLog.toString() }
    }

    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // The Elvis operator keeps the first resolver across repeated initialize calls. A context
        // whose applicationContext is not an Application leaves it null.
        consentResolver = consentResolver ?: (applicationContext.applicationContext as? Application)?.let(::ConsentResolver)
        val consent = Consent.createFrom(params)
        // Consent is applied before the SDK initializes, so its first requests already carry it.
        setupConsentBeforeInit(consent)
        return initializer.initialize(params, applicationContext)
    }

    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ) = initializer.isInitialized(params, applicationContext)

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        val consent = Consent.createFrom(params)
        // Per ad, only AC consent and the child-directed flags are refreshed; do-not-sell is set
        // only on the initialize path.
        setupConsentAfterInit(consent)

        val paramsMap = params as Map<String, String>

        // A parse error is returned unchanged. On success, a non-null payload selects the bidding
        // adapter, which receives only the instance id, the payload and the size. Otherwise the
        // non-bidding adapter receives all the parsed params.
        return when (val extractParamsResult = IronSourceLoadParams.createFrom(paramsMap)) {
            is Either.Error -> error(extractParamsResult.error)
            is Either.Success -> {
                val extractedParams = extractParamsResult.value
                if (extractedParams.payload != null)
                    success(IronSourceBannerBiddingAdapter(activityWeakReference, extractedParams.instanceId, extractedParams.payload, bannerSize))
                else
                    success(IronSourceBannerAdapter(activityWeakReference, extractedParams, bannerSize))
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        val consent = Consent.createFrom(params)
        setupConsentAfterInit(consent)

        val paramsMap = params as Map<String, String>

        // Same selection as for banners, without a size.
        return when (val extractParamsResult = IronSourceLoadParams.createFrom(paramsMap)) {
            is Either.Error -> error(extractParamsResult.error)
            is Either.Success -> {
                val extractedParams = extractParamsResult.value
                if (extractedParams.payload != null)
                    success(IronSourceInterstitialBiddingAdapter(activityWeakReference, extractedParams.instanceId, extractedParams.payload))
                else
                    success(IronSourceInterstitialAdapter(activityWeakReference, extractedParams))
            }
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        val consent = Consent.createFrom(params)
        setupConsentAfterInit(consent)

        val paramsMap = params as Map<String, String>

        // Same selection as for banners, without a size.
        return when (val extractParamsResult = IronSourceLoadParams.createFrom(paramsMap)) {
            is Either.Error -> error(extractParamsResult.error)
            is Either.Success -> {
                val extractedParams = extractParamsResult.value
                if (extractedParams.payload != null)
                    success(IronSourceRewardedBiddingAdapter(activityWeakReference, extractedParams.instanceId, extractedParams.payload))
                else
                    success(IronSourceRewardedAdapter(activityWeakReference, extractedParams))
            }
        }
    }

    /**
     * This is the only path that sends do-not-sell, so changes to that flag take effect at the
     * next initialize.
     */
    private fun setupConsentBeforeInit(consent: Consent) {
        updateWithConsentResolver()
        setDoNotSell(consent.doNotSell)
        setIsChildDirected(consent.isChildDirected())
    }

    private fun setupConsentAfterInit(consent: Consent) {
        updateWithConsentResolver()
        setIsChildDirected(consent.isChildDirected())
    }
}
