/*
 * Connects the InMobi SDK to the mediation layer. It parses network parameters, starts the SDK
 * through a callback, and builds fullscreen, banner and server-bidder adapters. One consent JSON
 * object is shared across calls: initialize fills it before passing it to InMobiSdk.init, and each
 * adapter factory refreshes it and pushes it again with updateGDPRConsent. Initialization is
 * recorded in initOrchestrator only after the SDK reports success, and isInitialized asks that
 * same orchestrator. The bidder adapters read the SDK token on demand, so their result depends on
 * the SDK having produced one.
 */
package com.drabenex.xmediator.mediation.inmobi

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
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.inmobi.utils.inMobi
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject
import java.lang.ref.WeakReference

class XMediatorInmobiMediationNetwork : MediationNetwork, ServerBidderNetwork {
    /**
     * Changed in place by setUpConsent. Keys from earlier calls stay until they are overwritten,
     * so a later call that omits the consent flag keeps the previous consent values.
     */
    private val consentObject = JSONObject()
    /**
     * Holds the init parameters recorded on a successful SDK start, and isInitialized checks new
     * parameters against it.
     */
    val initOrchestrator = SingleInit()

    private var inMobiSdk: InMobiSdk? = null

    /**
     * A parameter parse error is returned as it is. Otherwise the answer depends on what the
     * orchestrator recorded, which happens only in the success branch of initializeInMobi.
     */
    override suspend fun isInitialized(
        params: Map<String, Any>,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val result = InMobiInitParams.createFrom(params as? Map<String, String>)) {
            is Either.Error -> error(result.error)
            is Either.Success -> initOrchestrator.isInitializedFor(result.value)
        }

    override suspend fun initialize(
        params: Map<String, Any>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Runs before parsing, so the consent object is already filled when it is handed to
        // InMobiSdk.init. It also changes the object when parsing later fails.
        setUpConsent(params)

        val result = InMobiInitParams.createFrom(params as? Map<String, String>)

        return when (result) {
            is Either.Error -> error(result.error)
            is Either.Success -> {
                if (result.value.verbose) {
                    InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG)
                    XMediatorLogger.debug(category = Category.inMobi) { "setLogLevel ERROR" }
                }
                initializeInMobi(applicationContext, result.value)
            }
        }
    }

    /**
     * Turns the listener-based InMobiSdk.init into a suspend call. The returned Either is the
     * value the listener passes to safeContinuation.resume.
     */
    private suspend fun initializeInMobi(
        applicationContext: Context,
        inMobiInitParams: InMobiInitParams
    ): Either<AdapterLoadError, Unit> = wrapCallback { safeContinuation ->
        InMobiSdk.init(
            applicationContext,
            inMobiInitParams.sdkKey,
            consentObject,
            object : SdkInitializationListener {
                override fun onInitializationComplete(error: Error?) {
                    error?.let {
                        XMediatorLogger.error(category = Category.inMobi) { "Initialization: error ${it.message}" }
                        safeContinuation.resume(error(AdapterLoadError.Initialization))
                    } ?: run {
                        XMediatorLogger.debug(category = Category.inMobi) { "Initialization: success" }
                        // Recorded before resuming, so a caller that continues after success
                        // already sees the orchestrator updated.
                        initOrchestrator.wasInitializedWith(inMobiInitParams)
                        safeContinuation.resume(success(Unit))
                    }
                }
            }
        )
    }

    /**
     * Refreshes consent before building the adapter. A params map that is not a string map is
     * replaced by an empty one, and checking it is left to InMobiLoadParams.createFrom.
     */
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        updateConsent(params)
        return when (val result = InMobiLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(InMobiFullscreenAdapter(application, result.value))
        }
    }

    /**
     * Follows the same flow as the interstitial factory and returns the same fullscreen adapter
     * type.
     */
    override suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        updateConsent(params)
        return when (val result = InMobiLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(InMobiFullscreenAdapter(application, result.value))
        }
    }

    /**
     * Same consent refresh and parsing as the fullscreen factories; the requested bannerSize is
     * passed through to the banner adapter unchanged.
     */
    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ): Either<AdapterLoadError, BannerAdapter> {
        updateConsent(params)
        return when (val result = InMobiLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(InMobiBannerAdapter(application, result.value, bannerSize))
        }
    }

    /**
     * All three bidder factories always succeed and return a new, independent adapter on each
     * call.
     */
    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> =
        success(createServerBidderAdapter())

    private fun createServerBidderAdapter(): ServerBidderAdapter {
        return object : ServerBidderAdapter {
            override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
                // Read on every call rather than cached, so the token reflects the SDK state at
                // bid time.
                val buyerUid = InMobiSdk.getToken()

                XMediatorLogger.debug(category = Category.inMobi) { "buyerUID: $buyerUid" }

                // A null, empty or whitespace-only token gives InvalidConfiguration. A token "abc"
                // gives the params {"buyer_uid": "abc"}.
                return if (buyerUid.isNullOrBlank()) {
                    error(AdapterLoadError.InvalidConfiguration)
                } else {
                    success(ServerBidderAdapterResponse(mapOf("buyer_uid" to buyerUid)))
                }
            }
        }
    }

    private fun updateConsent(params: Map<String, Any>) {
        setUpConsent(params)
        setUpAgeRestrictedUser(params)
        // Pushes the whole shared object, including values set by earlier calls.
        InMobiSdk.updateGDPRConsent(consentObject)
    }

    /**
     * Acts only when the flag is a real Boolean. A string "true" or a missing key leaves the
     * object unchanged.
     */
    private fun setUpConsent(params: Map<String, Any>) {
        (params["com_drabenex_xmediator_has_user_consent"] as? Boolean)?.also { hasUserConsent ->

            XMediatorLogger.debug(category = Category.inMobi) { "Setting setHasUserConsent with value: $hasUserConsent" }

            // Both keys are written together. With consent true and area "eea" the object gets
            // available=true and applies="1"; any other area value, or none, writes "0".
            consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, hasUserConsent)

            // GDPR only applies to users inside the European Economic Area
            if (params["com_drabenex_xmediator_economic_area"] == "eea") {
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_GDPR_APPLIES, "1")
            } else {
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_GDPR_APPLIES, "0")
            }
        }
    }

    /**
     * Called only from updateConsent, so the age flag is applied when an adapter is created, not
     * during initialize. Values that are not Boolean are ignored.
     */
    private fun setUpAgeRestrictedUser(params: Map<String, Any>) {
        (params["com_weldedor_xmediator_is_child_directed"] as? Boolean)?.also { ageRestrictedUser ->
            InMobiSdk.setIsAgeRestricted(ageRestrictedUser)
        }
    }
}
