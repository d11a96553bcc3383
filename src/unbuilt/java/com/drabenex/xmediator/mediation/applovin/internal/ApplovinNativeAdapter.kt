/*
 * Loads and renders an AppLovin MAX native ad for one ad unit through a single MaxNativeAdLoader,
 * and reports results to the load, show and expiration listeners. load() applies the retry and
 * extra parameters and starts the request. The inner NativeAdListener receives the result, checks
 * validity and the ad-quality decision, and only then stores the ad and marks it ready. render()
 * binds into a MaxNativeAdView each component that both the ad and the supplied NativeView have.
 * loadedAd, adLoaded and nativeAdView are shared between these paths and the callbacks, and
 * destroy() clears them and detaches the loader's listeners.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Expirable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.native_.NativeAdapterView
import com.drabenex.xmediator.core.domain.native_.NativeComponent
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.UUID

internal class ApplovinNativeAdapter(
    private val adUnitId: String,
    private val context: Context,
    private val category: Category,
    private val disableAutoRetry: Boolean,
    private val loadExtraParams: Map<String, String>,
) : NativeAdapter,
    Expirable {
    /**
     * The last hyphen-separated group of a random UUID (twelve hex digits), used only to tell
     * adapter instances apart in log lines.
     */
    private val adapterId = UUID.randomUUID().toString().split("-").last()
    /**
     * There is one loader per adapter, and every load, render, placement and destroy call goes
     * through it.
     */
    private val nativeAdLoader = MaxNativeAdLoader(adUnitId)
    private var loadedAd: MaxAd? = null
    /**
     * Set together with loadedAd on a successful load. Expiry and load failure clear only this
     * flag, so loadedAd can outlive it.
     */
    private var adLoaded = false
    private val expirationNotifier = ExpirationNotifier()
    /**
     * Holds the view from the latest render so that destroy() can empty it.
     */
    private var nativeAdView: MaxNativeAdView? = null

    /**
     * Both listeners are attached once, here. destroy() sets them to null, so after that no loader
     * callback reaches this adapter.
     */
    init {
        nativeAdLoader.setRevenueListener(AdRevenueListener())
        nativeAdLoader.setNativeAdListener(NativeAdListener())
    }

    override var expirationListener: AdapterExpirationListener?
        get() = expirationNotifier.listener
        set(value) {
            expirationNotifier.listener = value
        }

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    /**
     * Both checks are needed because adLoaded drops on expiry or failure while loadedAd may still
     * be set.
     */
    override val isReady: Boolean
        get() = adLoaded && loadedAd != null

    override fun load() {
        XMediatorLogger.info(category) { message("Load") }
        if (disableAutoRetry) {
            XMediatorLogger.debug(category) {
                message("Disabling auto retry")
            }
            // This flag is set before loadExtraParams is applied, so an entry there with the same
            // key is set after it.
            nativeAdLoader.setExtraParameter("disable_auto_retries", "true")
        }
        loadExtraParams.forEach { (key, value) -> nativeAdLoader.setExtraParameter(key, value) }
        nativeAdLoader.loadAd()
    }

    override suspend fun render(
        nativeView: NativeView,
        placement: String?,
    ): Either<AdapterShowError, NativeAdapterView> {
        XMediatorLogger.info(category) { message("Render") }
        // Only loadedAd is checked. With no ad, the method returns ShowFailed with ad_not_loaded
        // instead of throwing.
        val ad = loadedAd ?: run {
            XMediatorLogger.error(category) { message("Native Ad is null") }
            return Either.Error(AdapterShowError.ShowFailed(customMessage = "ad_not_loaded"))
        }
        return renderAdSafely(nativeView, ad, placement)
    }

    /**
     * Any exception thrown while binding or rendering becomes ShowFailed with code 100600, so
     * render reports these failures as a value instead of throwing.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun renderAdSafely(
        nativeView: NativeView,
        ad: MaxAd,
        placement: String?,
    ): Either<AdapterShowError, NativeAdapterView> = try {
        renderAd(nativeView, ad, placement)
    } catch (e: Exception) {
        XMediatorLogger.error(category) { message("Render view failed: Exception: ${e::class.java.simpleName} | message ${e.message}") }
        AdapterShowError.ShowFailed(100600).error()
    }

    private fun renderAd(
        nativeView: NativeView,
        ad: MaxAd,
        placement: String?,
    ): Either.Success<AdapterShowError, NativeAdapterView> {
        // The binder starts from the caller's root view. Each component below is bound only when
        // the ad has it and the NativeView supplies a matching view.
        val adBinder = MaxNativeAdViewBinder.Builder(nativeView.root)
        // Records what the ad offers even when the NativeView lacks a view for it. For example, an
        // ad with a title and an icon, rendered into a NativeView with no icon view, still reports
        // ICON_IMAGE_VIEW.
        val adContents = mutableSetOf<NativeComponent>()
        val nativeAd = ad.nativeAd
        // With no nativeAd, nothing is bound and adContents stays empty, but a view is still
        // built, rendered and returned.
        if (nativeAd != null) {
            if (nativeAd.title != null) {
                adContents.add(NativeComponent.TITLE_LABEL)
                nativeView.title?.also { adBinder.setTitleTextViewId(it.id) }
            }
            if (nativeAd.body != null) {
                adContents.add(NativeComponent.BODY_LABEL)
                nativeView.body?.also { adBinder.setBodyTextViewId(it.id) }
            }
            if (nativeAd.advertiser != null) {
                adContents.add(NativeComponent.ADVERTISER_LABEL)
                nativeView.advertiser?.also { adBinder.setAdvertiserTextViewId(it.id) }
            }
            if (nativeAd.callToAction != null) {
                adContents.add(NativeComponent.CALL_TO_ACTION_BUTTON)
                nativeView.callToAction?.also { adBinder.setCallToActionButtonId(it.id) }
            }
            if (nativeAd.icon != null) {
                adContents.add(NativeComponent.ICON_IMAGE_VIEW)
                nativeView.icon?.also { adBinder.setIconImageViewId(it.id) }
            }
            // The star rating is only bound from 3 stars up
            if ((nativeAd.starRating != null) && (nativeAd.starRating.toFloat() >= 3.0f)) {
                // For example, a rating of 2.5 leaves STAR_RATING_VIEW out, while 3.0 or 4.5
                // include it.
                adContents.add(NativeComponent.STAR_RATING_VIEW)
                nativeView.starRating?.also { adBinder.setStarRatingContentViewGroupId(it.id) }
            }
            if (nativeAd.optionsView != null) {
                adContents.add(NativeComponent.OPTIONS_VIEW)
                nativeView.options?.also { adBinder.setOptionsContentViewGroupId(it.id) }
            }
            if (nativeAd.mediaView != null) {
                adContents.add(NativeComponent.MEDIA_VIEW)
                nativeView.media?.also { adBinder.setMediaContentViewGroupId(it.id) }
            }
        }

        // A new MaxNativeAdView is built on each render, and the stored reference then points to
        // it instead of any earlier one.
        val adView = MaxNativeAdView(adBinder.build(), context)
        // The placement is set on the shared loader before rendering. A null placement leaves any
        // placement set by an earlier render in place.
        if (placement != null) {
            nativeAdLoader.setPlacement(placement)
        }
        nativeAdLoader.render(adView, ad)
        this@ApplovinNativeAdapter.nativeAdView = adView

        return Either.Success(NativeAdapterView(adView, adContents))
    }

    /**
     * Per-ad resources go first (the view is emptied and the ad is destroyed on the loader). The
     * loader's listeners are then detached and the loader itself destroyed. Last, the outward
     * listeners are dropped, so no callback reaches the mediation layer afterwards.
     */
    override fun destroy() {
        XMediatorLogger.info(category) { message("Destroy") }
        adLoaded = false
        nativeAdView?.removeAllViews()
        nativeAdView = null
        loadedAd?.run {
            nativeAdLoader.destroy(this)
        }
        loadedAd = null
        nativeAdLoader.setNativeAdListener(null)
        nativeAdLoader.setRevenueListener(null)
        nativeAdLoader.destroy()
        loadListener = null
        showListener = null
        expirationNotifier.listener = null
    }

    /**
     * Prefixes each log line with this adapter's id and ad unit, for example "Native { adapterId:
     * <id>, adUnitId: <unit> } - Load".
     */
    private fun message(message: String): String {
        return "Native { adapterId: $adapterId, adUnitId: $adUnitId } - $message"
    }

    /**
     * Reports an ad-quality block to the load listener as AdapterLoadError.Blocked. It is called
     * before destroy() clears that listener, so the listener still receives it.
     */
    private fun failBlockedAd() {
        val error = AdapterLoadError.Blocked("Blocked by ad quality")
        XMediatorLogger.warning(category) { message("Failed to load native ad: ${error.reason}") }
        loadListener?.onFailedToLoad(error)
    }

    /**
     * Each paid-revenue callback is mapped by AdMapper and forwarded to the show listener as a
     * network impression.
     */
    inner class AdRevenueListener : MaxAdRevenueListener {
        override fun onAdRevenuePaid(ad: MaxAd) {
            XMediatorLogger.info(category) { message("Revenue Paid. {${AdMapper.adInfo(ad)}}") }
            val impressionInfo = AdMapper.impressionInfo(ad)
            showListener?.onNetworkImpression(impressionInfo)
        }
    }

    inner class NativeAdListener : MaxNativeAdListener() {
        override fun onNativeAdClicked(ad: MaxAd) {
            XMediatorLogger.debug(category) { message("Clicked") }
            showListener?.onClicked()
        }

        /**
         * Expiry clears only adLoaded, so isReady turns false. The notifier then passes an empty
         * AdapterExpirationInfo to the expiration listener.
         */
        override fun onNativeAdExpired(ad: MaxAd) {
            XMediatorLogger.info(category) { message("Expired") }
            adLoaded = false
            expirationNotifier.onExpired(AdapterExpirationInfo())
        }

        override fun onNativeAdLoaded(
            nativeAdView: MaxNativeAdView?,
            ad: MaxAd,
        ) {
            // An ad that AdMapper flags as invalid is reported as RequestFailed 100301 invalid_ad
            // and is never stored, so it cannot be rendered.
            if (AdMapper.isInvalid(ad)) {
                XMediatorLogger.error(category) { message("Loaded but ad is invalid. AdUnitId $adUnitId - Waterfall ${ad.waterfall} - Ad Info ${AdMapper.adInfo(ad)}") }
                loadListener?.onFailedToLoad(
                    AdapterLoadError.RequestFailed(
                        100301,
                        "invalid_ad"
                    )
                )
            } else {
                // Logs the ad info and each native asset's value or presence. The icon and main
                // image appear as whether a drawable exists plus their URI, or as null when the
                // asset is absent.
                XMediatorLogger.info(category) {
                    message(
                        buildString {
                            append("Loaded. {")
                            append("ad_info: ")
                            append(AdMapper.adInfo(ad))
                            append(", native_ad: ")
                            append(
                                ad.nativeAd?.run {
                                    buildString {
                                        append("{ ")
                                        append("title: ")
                                        append(title)
                                        append(", advertiser: ")
                                        append(advertiser)
                                        append(", body: ")
                                        append(body)
                                        append(", callToAction: ")
                                        append(callToAction)
                                        append(", icon: ")
                                        append(
                                            icon?.run {
                                                "{ has_image: ${this.getDrawable() != null}, url: ${this.getUri()} }"
                                            }
                                        )
                                        append(", has_options_view: ")
                                        append(optionsView != null)
                                        append(", has_media_view: ")
                                        append(mediaView != null)
                                        append(", main_image: ")
                                        append(
                                            mainImage?.run {
                                                "{ has_image: ${this.getDrawable() != null}, url: ${this.getUri()} }"
                                            }
                                        )
                                        append(", media_content_aspect_ratio: ")
                                        append(mediaContentAspectRatio)
                                        append(", starRating: ")
                                        append(starRating)
                                        append(",  }")
                                    }
                                }
                            )
                            append("} ")
                        }
                    )
                }
                // A shorter entry, under the applovinNative category, that records only the MAX
                // waterfall of this load.
                XMediatorLogger.info(Category.applovinNative) {
                    message(
                        "Loaded: ${ad.waterfall}"
                    )
                }
                val adQualityAdInfo = AdQualityAdInfo(
                    ad,
                    ad.adUnitId,
                    AdType.NATIVE,
                    AdQualityMediation.MAX,
                )
                // The ad goes to the ad-quality service before it is accepted. If the decision
                // forbids showing, the load fails as Blocked and this ad is destroyed on the
                // loader. The whole adapter is then destroyed in a task posted to the main looper,
                // not inside this callback, and loadedAd and adLoaded are never set for this ad.
                val decision = AdQualityServiceProvider.getService().monitor(adQualityAdInfo)
                if (!decision.canShow()) {
                    failBlockedAd()
                    nativeAdLoader.destroy(ad)
                    Handler(Looper.getMainLooper()).post {
                        this@ApplovinNativeAdapter.destroy()
                    }
                    return
                }
                // This is the only place where loadedAd and adLoaded are set. Both are set before
                // onLoaded fires, so a listener that checks isReady during that call sees true.
                loadedAd = ad
                adLoaded = true
                // Reports the same load info shape as the interstitial adapter: creative id,
                // network name, and AdMapper's eCPM under reported_ecpm.
                loadListener?.onLoaded(
                    AdapterLoadInfo(
                        creativeId = ad.creativeId,
                        networkName = ad.networkName,
                        extraData = mapOf("reported_ecpm" to AdMapper.reportedEcpm(ad))
                    )
                )
            }
        }

        override fun onNativeAdLoadFailed(
            adUnitId: String,
            error: MaxError
        ) {
            XMediatorLogger.info(category) {
                message(
                    "Fail to Load. { Code: ${error.code}, Message: ${error.message} }"
                )
            }
            XMediatorLogger.info(Category.applovinNative) { message("Failed: ${error.waterfall}") }
            // A failed load clears adLoaded but leaves any earlier loadedAd in place. The MAX
            // code, message and mediated network message pass through unchanged as RequestFailed.
            adLoaded = false
            val loadError = AdapterLoadError.RequestFailed(
                error.code,
                error.message,
                error.mediatedNetworkErrorMessage,
            )
            loadListener?.onFailedToLoad(loadError)
        }
    }
}
