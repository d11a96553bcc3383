/*
 * Wraps Prebid Mobile rendering as a rewarded fullscreen adapter. Loading resolves the params,
 * caches them in ParamsCache under logTag, then preloads them with an InterstitialController. When
 * the preload is ready, the controller puts the bid response into BidResponseCache, is destroyed,
 * and the adapter reports the load. Showing gives PrebidMobileRenderActivity a weak reference to
 * the event object and launches it with the same logTag key, and that object forwards click,
 * display, close and failure to the show and reward listeners. onDestroy releases the controller,
 * the cached params and the activity's listener reference.
 */
package com.drabenex.xmediator.mediation.prebid_mobile

import android.app.Activity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.prebid_mobile.activity.ParamsCache
import com.drabenex.xmediator.mediation.prebid_mobile.activity.PrebidMobileRenderActivity
import com.drabenex.xmediator.mediation.prebid_mobile.domain.PrebidMobileAdEvent
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileLoadParams
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileParams
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile
import com.drabenex.xmediator.mediation.prebid_mobile.utils.PBMErrorParser

import java.lang.ref.WeakReference

import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.rendering.bidding.display.BidResponseCache
import org.prebid.mobile.rendering.bidding.display.InterstitialController
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener

@Suppress("TooManyFunctions")
class PrebidMobileFullscreenAdapter(
    private val loadParams: PrebidMobileLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    internal val logTag: String,
) : RewardedAdapter() {
    /**
     * Exists only from onParamSuccess until the preload reports ready or failed, or until
     * onDestroy; preloadDispose destroys it and sets it to null.
     */
    private var preLoadController: InterstitialController? = null
    /**
     * Set before loadAd so that the ready callback can cache this bid response.
     */
    private var prebidMobileParams: PrebidMobileParams? = null

    @Suppress("EmptyFunctionBlock")
    private val preLoadControllerListener = object : InterstitialControllerListener {
        override fun onInterstitialClicked() {
            // Clicked
        }

        override fun onInterstitialClosed() {
            // Closed
        }

        override fun onInterstitialDisplayed() {
            // Displayed
        }

        override fun onInterstitialFailedToLoad(exception: AdException) {
            XMediatorLogger.warning(Category.prebidMobile) { "$logTag onFailedToPreLoad with error: ${exception.message}" }

            // The controller is disposed before the failure is reported, so a failed preload
            // leaves no live controller behind.
            preloadDispose()

            val parserError = PBMErrorParser(exception.message)
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    parserError.adapterCode,
                    parserError.errorName,
                    parserError.reason,
                )
            )
        }

        override fun onInterstitialReadyForDisplay() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onPreload" }

            // The bid response goes into the process-wide BidResponseCache keyed by its own id; if
            // params is null nothing is cached, but onLoaded still fires.
            prebidMobileParams?.let { params ->
                BidResponseCache.getInstance().putBidResponse(params.bidResponse.id, params.bidResponse)
            }
            preloadDispose()

            loadListener?.onLoaded()
        }
    }

    /**
     * Receives the render activity's events through the weak reference installed in onShowed.
     */
    private val prebidMobileAdEvent = object : PrebidMobileAdEvent {
        override fun onInterstitialClicked() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onClicked" }
            showListener?.onClicked()
        }

        override fun onInterstitialClosed() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onClosed" }
            // The reward is granted on every close, however the ad ended; both listeners are then
            // nulled so a repeated close neither rewards nor dismisses twice.
            rewardListener?.onEarnReward()
            rewardListener = null
            showListener?.onDismissed()
            showListener = null
        }

        override fun onInterstitialDisplayed() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onDisplayed" }
            showListener?.onShowed()
        }

        override fun onInterstitialFailedToShow(message: String) {
            XMediatorLogger.warning(Category.prebidMobile) { "$logTag onFailedToShow with error: $message" }
            val parserError = PBMErrorParser(message)
            // Unlike close, a show failure leaves showListener set.
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    parserError.adapterCode,
                    parserError.errorName,
                )
            )
        }

        override fun onInterstitialReadyForDisplay() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onLoad & show" }
        }
    }

    /**
     * Reports ready unconditionally, whatever the load state.
     */
    override fun isReady() = true

    override fun onDestroy() {
        preloadDispose()
        ParamsCache.removeParams(logTag)
        // Clears the referent of whatever weak reference the render activity currently holds.
        PrebidMobileRenderActivity.listenerWeakReference.clear()
        XMediatorLogger.info(Category.prebidMobile) { "$logTag onDestroy" }
    }

    override fun onLoad() {
        PrebidMobileParams.createFrom(loadParams) { result ->
            when (result) {
                is Either.Success -> {
                    // The activity comes from a weak reference; if it has been collected, the load
                    // fails with Unexpected instead of preloading.
                    activityWeakReference.get()?.let {
                        onParamSuccess(result, it)
                    } ?: run {
                        XMediatorLogger.warning(Category.prebidMobile) { "$logTag onFailedToResolveAdm with error: no context" }
                        loadListener?.onFailedToLoad(AdapterLoadError.Unexpected)
                    }
                }
                is Either.Error -> {
                    XMediatorLogger.warning(Category.prebidMobile) { "$logTag onFailedToResolveAdm with error: ${result.error}" }
                    loadListener?.onFailedToLoad(result.error)
                }
            }
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.info(Category.prebidMobile) { "$logTag onShowed" }
        // A weak reference, so the activity does not keep this event object alive; the adapter's
        // own field holds it strongly.
        PrebidMobileRenderActivity.listenerWeakReference = WeakReference(prebidMobileAdEvent)
        // Launched from the application context, with logTag as the key matching
        // ParamsCache.addParams.
        PrebidMobileRenderActivity.launch(activity.applicationContext, logTag)
    }

    private fun onParamSuccess(
        result: Either.Success<AdapterLoadError, PrebidMobileParams>,
        activity: Activity,
    ) {
        XMediatorLogger.info(Category.prebidMobile) { "$logTag onParamSuccess" }

        val prebidMobileParams = result.value
        // Cached under logTag before the preload starts; onDestroy removes this entry.
        ParamsCache.addParams(logTag, result.value)

        val controller = InterstitialController(activity, preLoadControllerListener)
        this.prebidMobileParams = prebidMobileParams
        controller.loadAd(
            prebidMobileParams.adUnitConfiguration,
            prebidMobileParams.bidResponse,
        )
        this.preLoadController = controller
    }

    private fun preloadDispose() {
        // Safe to call repeatedly: the safe call skips destroy once the controller is null.
        preLoadController?.destroy()
        preLoadController = null
    }
}
