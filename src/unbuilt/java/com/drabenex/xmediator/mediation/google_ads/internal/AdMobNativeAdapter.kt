/*
 * Wraps a Google Mobile Ads native ad as a mediation adapter. load() asks the request resolver for
 * an AdRequest and starts an AdLoader configured from the load params. A loaded NativeAd must pass
 * the ad quality check before it is stored, marked ready and given an expiration timer. render()
 * later binds the stored ad's assets into the caller's NativeView inside a new NativeAdView and
 * returns the set of components it filled. The ready and destroyed flags, the stored ad and the
 * main-thread handler are shared across these paths; destroy() clears them, and an ad that loads
 * after destroy() is released instead of kept.
 */
package com.drabenex.xmediator.mediation.google_ads.internal

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.RatingBar
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityAdInfo
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityMediation
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityServiceProvider
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterExpirationListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterImpressionInfo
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
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class AdMobNativeAdapter(
    private val loadParams: AdLoadParams,
    private val applicationContext: Application,
    private val logger: AdLogger,
    private val adRequestResolver: AdRequestResolver
) : NativeAdapter, Expirable {

    /**
     * Last dash-separated group of a random UUID, used only by wrapLog to tell this adapter's log
     * lines apart from other instances.
     */
    private val adapterId = UUID.randomUUID().toString().split("-").last()
    /**
     * Runs the expiration timer and the deferred destroy() after a blocked ad on the main looper,
     * so both happen on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val expirationHolder = ExpirationHolder()

    /**
     * Clears ready so isReady turns false and then notifies through the holder; the stored ad is
     * not released here, so render() can still bind it.
     */
    private val expirationRunnable = Runnable {
        logger.info { AdMobNativeAdapter.expireLog(this) }
        ready = false
        expirationHolder.onExpired(AdapterExpirationInfo())
    }

    /**
     * Reads and writes go through ExpirationHolder, which also receives the expiration event from
     * expirationRunnable.
     */
    override var expirationListener: AdapterExpirationListener?
        get() = expirationHolder.expirationListener
        set(value) {
            expirationHolder.setListener(value)
        }

    override var loadListener: LoadableListener? = null

    override var showListener: AdapterShowListener? = null

    private var nativeAd: NativeAd? = null

    private var nativeAdView: NativeAdView? = null

    /**
     * Becomes true only in onAdLoaded after the quality check passes; expiration, a load failure
     * and destroy() set it back to false.
     */
    private var ready = false

    /**
     * Set once by destroy() and never cleared, so every later onAdLoaded releases its ad instead
     * of storing it.
     */
    private var destroyed = false

    /**
     * Needs both the flag and a stored ad; each query is logged at debug level.
     */
    override val isReady: Boolean get() = (ready && nativeAd != null).also { logger.debug { AdMobNativeAdapter.isReadyLog(this, it) } }

    /**
     * The timer is cancelled first so expirationRunnable cannot fire on a torn-down adapter, and
     * the paid listener is detached before the ad is destroyed so no revenue callback reaches the
     * cleared listeners.
     */
    override fun destroy() {
        logger.info { AdMobNativeAdapter.destroyLog(this) }
        ready = false
        destroyed = true
        mainHandler.removeCallbacks(expirationRunnable)
        nativeAdView?.removeAllViews()
        nativeAdView = null
        nativeAd?.setOnPaidEventListener(null)
        nativeAd?.destroy()
        nativeAd = null
        loadListener = null
        showListener = null
    }

    /**
     * Neither ready nor destroyed is reset here; the outcome arrives asynchronously through
     * onLoadResult.
     */
    override fun load() {
        logger.info { AdMobNativeAdapter.loadLog(this) }
        adRequestResolver.resolve { result -> onLoadResult(result) }
    }

    /**
     * The ad is read into a local so the null check and the bind see the same instance; ready is
     * not checked, so an expired but still stored ad can render, while a missing ad (never loaded,
     * blocked or destroyed) yields ShowFailed with "ad_not_loaded".
     */
    override suspend fun render(view: NativeView, rendererId: String?): Either<AdapterShowError, NativeAdapterView> {
        logger.info { AdMobNativeAdapter.renderLog(this) }
        val ad = nativeAd
        if (ad == null) {
            logger.error { AdMobNativeAdapter.nullAdLog(this) }
            return Either.Error(AdapterShowError.ShowFailed(description = "ad_not_loaded"))
        }
        return renderAd(view, ad)
    }

    /**
     * A resolver error is reported as a load error without contacting AdMob; only a successful
     * AdRequest starts a network load.
     */
    private fun onLoadResult(result: Either<AdapterLoadError, AdRequest>) {
        when (result) {
            is Either.Error -> AdErrorFormatter.reportLoadError(this, result.error, logger)
            is Either.Success -> loadAd(result.value)
        }
    }

    /**
     * The loader sends the NativeAd to onAdLoaded and its ad events to AdLoadListener, which gets
     * this adapter; the options come from buildAdOptions.
     */
    private fun loadAd(request: AdRequest) {
        val adLoader = AdLoader.Builder(applicationContext, loadParams.adUnitId)
            .forNativeAd(::onAdLoaded)
            .withAdListener(AdLoadListener(this))
            .withNativeAdOptions(buildAdOptions())
            .build()

        adLoader.loadAd(request)
    }

    fun onAdLoaded(ad: NativeAd) {
        logger.info { AdMobNativeAdapter.nativeAdLoadedLog(this, ad) }
        XMediatorLogger.info(Category.googleAds) { AdMobNativeAdapter.waterfallAdLog(this, ad) }
        // An ad that arrives after destroy() is released, not stored.
        if (destroyed) {
            ad.destroy()
            return
        }
        // Any previously stored ad is destroyed before the quality check, so a reload replaces it
        // even if the new ad is then blocked.
        nativeAd?.destroy()

        val monitorAd = AdQualityServiceProvider.service.monitor(
            AdQualityAdInfo(ad, loadParams.adUnitId, AdType.NATIVE, AdQualityMediation.ADMOB)
        )
        // A blocked ad is reported and released, and destroy() is posted rather than called so
        // teardown runs on the main thread after this callback returns, leaving the adapter
        // permanently destroyed.
        if (!monitorAd.canShow()) {
            reportBlocked()
            ad.destroy()
            mainHandler.post { destroy() }
            return
        }

        // Order matters: the ad is stored and marked ready before the paid listener and the
        // expiration timer are attached to it.
        nativeAd = ad
        ready = true
        ad.setOnPaidEventListener(createPaidEventListener())
        AdErrorFormatter.reportResponseInfo(this, ad.responseInfo, logger, null)
        scheduleExpiration()
    }

    /**
     * Only the flag is cleared; any ad stored by an earlier load stays in place. The AdMob code
     * and message are passed on as RequestFailed.
     */
    fun onLoadFailed(error: LoadAdError) {
        ready = false
        logger.info { AdMobNativeAdapter.loadFailLog(this, error) }
        XMediatorLogger.info(Category.googleAds) { AdMobNativeAdapter.waterfallLoadLog(this, error) }
        AdErrorFormatter.reportLoadError(this, AdapterLoadError.RequestFailed(error.code, message = error.message), logger)
    }

    private fun createPaidEventListener(): OnPaidEventListener {
        return OnPaidEventListener { adValue ->
            onPaidEvent(adValue)
        }
    }

    /**
     * Impressions are forwarded only when reportImpressions is on. The value is valueMicros
     * divided by 1000, e.g. 2500 micros gives 2.5; with no show listener the event is only logged.
     */
    private fun onPaidEvent(adValue: AdValue) {
        logger.info { AdMobNativeAdapter.paidEventLog(this, adValue) }
        if (loadParams.reportImpressions) {
            val listener = showListener
            if (listener != null) {
                listener.onNetworkImpression(AdapterImpressionInfo(adValue.valueMicros / 1000f, emptyMap()))
            } else {
                AdErrorFormatter.logMissingListener(logger, "onPaidEvent")
            }
        }
    }

    private fun reportBlocked() {
        val error = AdapterLoadError.Blocked(reason = "Blocked by ad quality")
        logger.warning { AdMobNativeAdapter.blockedLoadLog(this, error) }
        AdErrorFormatter.reportLoadError(this, error, logger)
    }

    /**
     * Any exception thrown while binding becomes ShowFailed with a fixed error code, and
     * nativeAdView keeps its earlier value because the assignment happens only at the end of a
     * successful bind.
     */
    private fun renderAd(view: NativeView, ad: NativeAd): Either<AdapterShowError, NativeAdapterView> {
        return try {
            bindNativeView(view, ad)
        } catch (e: Exception) {
            logger.error { AdMobNativeAdapter.renderFailLog(this, e) }
            error(AdapterShowError.ShowFailed(errorCode = 100600))
        }
    }

    /**
     * For each asset the ad has, the component is added to the result, the matching caller view is
     * filled if present, and that view is registered with the NativeAdView. A headline with a null
     * view.title still adds TITLE_LABEL and registers a null headline view.
     */
    private fun bindNativeView(view: NativeView, ad: NativeAd): Either<AdapterShowError, NativeAdapterView> {
        // A fresh NativeAdView is built on every render, with the caller's root view as its child.
        val adView = NativeAdView(applicationContext)
        adView.addView(view.root)
        reportMissingComponents(view, ad)

        val rendered = mutableSetOf<NativeComponent>()

        ad.headline?.let {
            rendered.add(NativeComponent.TITLE_LABEL)
            view.title?.text = it
            adView.headlineView = view.title
        }
        ad.body?.let {
            rendered.add(NativeComponent.BODY_LABEL)
            view.body?.text = it
            adView.bodyView = view.body
        }
        ad.callToAction?.let {
            rendered.add(NativeComponent.CALL_TO_ACTION_BUTTON)
            view.callToAction?.text = it
            adView.callToActionView = view.callToAction
        }
        ad.icon?.let {
            rendered.add(NativeComponent.ICON_IMAGE_VIEW)
            view.icon?.setImageDrawable(it.drawable)
            adView.iconView = view.icon
        }
        ad.advertiser?.let {
            rendered.add(NativeComponent.ADVERTISER_LABEL)
            view.advertiser?.text = it
            adView.advertiserView = view.advertiser
        }
        ad.starRating?.let {
            rendered.add(NativeComponent.STAR_RATING_VIEW)
            // A new small rating bar is made on each render with five stars and 0.1 steps, so a
            // rating of 4.3 shows as 4.3 of five stars.
            val ratingBar = RatingBar(applicationContext, null, android.R.attr.ratingBarStyleSmall).apply {
                stepSize = 0.1f
                numStars = 5
            }
            view.starRating?.addView(ratingBar)
            ratingBar.rating = it.toFloat()
            adView.starRatingView = ratingBar
        }
        ad.store?.let {
            rendered.add(NativeComponent.STORE_LABEL)
            view.store?.text = it
            adView.storeView = view.store
        }
        ad.price?.let {
            rendered.add(NativeComponent.PRICE_LABEL)
            view.price?.text = it
            adView.priceView = view.price
        }
        // Only an empty MediaView is created here; the SDK fills it with the ad's media once
        // setNativeAd is called below.
        ad.mediaContent?.let {
            rendered.add(NativeComponent.MEDIA_VIEW)
            val mediaView = MediaView(applicationContext)
            view.media?.addView(mediaView)
            adView.mediaView = mediaView
        }
        // The AdChoicesView is attached only when the caller supplies an options container.
        view.options?.apply {
            val choicesView = AdChoicesView(applicationContext)
            addView(choicesView)
            adView.adChoicesView = choicesView
        }

        // OPTIONS_VIEW is reported as rendered even when view.options is null.
        rendered.add(NativeComponent.OPTIONS_VIEW)
        // setNativeAd runs after every asset view has been assigned, because the SDK binds the ad
        // to the views registered at that moment.
        adView.setNativeAd(ad)
        // Kept so destroy() can detach the caller's views from it.
        nativeAdView = adView
        return Either.Success(NativeAdapterView(adView, rendered))
    }

    /**
     * Only logs and never fails the render. The ad badge, title and call to action are always
     * expected, media only when the ad has video, and the icon only when the ad has one.
     */
    private fun reportMissingComponents(view: NativeView, ad: NativeAd) {
        val missing = mutableSetOf<NativeComponent>()
        if (view.adBadge == null) missing.add(NativeComponent.AD_BADGE)
        if (view.title == null) missing.add(NativeComponent.TITLE_LABEL)
        if (view.media == null && ad.mediaContent?.hasVideoContent() == true) {
            missing.add(NativeComponent.MEDIA_VIEW)
        }
        if (view.icon == null && ad.icon != null) missing.add(NativeComponent.ICON_IMAGE_VIEW)
        if (view.callToAction == null) missing.add(NativeComponent.CALL_TO_ACTION_BUTTON)
        if (missing.isNotEmpty()) {
            logger.warning { AdMobNativeAdapter.missingComponentsLog(this, missing) }
        }
    }

    /**
     * Values with no AdMob mapping are left unset, so the SDK's defaults apply for that option.
     */
    private fun buildAdOptions(): NativeAdOptions {
        val builder = NativeAdOptions.Builder()
        // Example: position 0 maps to placement 1, which the debug log names top_right.
        val adChoicesPopulated = loadParams.adChoicesPosition?.toAdMobAdChoicesPlacement()
        adChoicesPopulated?.let {
            logger.debug { AdMobNativeAdapter.adChoicesPositionLog(this, it) }
            builder.setAdChoicesPlacement(it)
        }
        val mediaAspectRatioPopulated = loadParams.mediaAspectRatio?.toAdMobMediaAspectRatio()
        mediaAspectRatioPopulated?.let {
            logger.debug { AdMobNativeAdapter.mediaAspectRatioLog(this, it) }
            builder.setMediaAspectRatio(it)
        }
        return builder.build()
    }

    private fun scheduleExpiration() {
        // With no configured expiration the default is 3600 seconds, i.e. 3,600,000 ms. A zero or
        // negative duration schedules no timer at all.
        val expirationMs = (loadParams.expiration ?: 3600.toDuration(DurationUnit.SECONDS)).inWholeMilliseconds
        if (expirationMs <= 0) return
        logger.debug { AdMobNativeAdapter.expirationScheduleLog(this, expirationMs) }
        // Any pending timer is removed first, so a reload restarts the countdown instead of
        // leaving two timers running.
        mainHandler.removeCallbacks(expirationRunnable)
        mainHandler.postDelayed(expirationRunnable, expirationMs)
    }

    /**
     * Prefixes each message with the adapter id and ad unit, giving a line like "Native {
     * adapter_id: <id>, ad_unit: <unit>} - Load".
     */
    private fun wrapLog(message: String): String {
        return "Native { adapter_id: $adapterId, ad_unit: ${loadParams.adUnitId}} - $message"
    }

    companion object {
        private fun mediaAspectRatioLog(owner: AdMobNativeAdapter, mediaAspectRatioPopulated: Int): String {
            return owner.wrapLog(
                "Set mediaAspectRatio ${mediaAspectRatioPopulated.toNativeMediaAspectRatio()}"
            )
        }

        private fun blockedLoadLog(owner: AdMobNativeAdapter, error: AdapterLoadError.Blocked): String {
            return owner.wrapLog("Failed to load native ad: ${error.reason}")
        }

        private fun adChoicesPositionLog(owner: AdMobNativeAdapter, adChoicesPositionPopulated: Int): String {
            return owner.wrapLog(
                "Set adChoicesPosition ${adChoicesPositionPopulated.toNativeAdChoicesPosition()}"
            )
        }

        private fun destroyLog(owner: AdMobNativeAdapter): String {
            return owner.wrapLog("Destroy")
        }

        private fun waterfallLoadLog(owner: AdMobNativeAdapter, error: LoadAdError): String {
            return owner.wrapLog("Waterfall: ${error.responseInfo?.let { AdErrorFormatter.waterfallSummary(it) }}")
        }

        /**
         * Reports the same 3600-second fallback that scheduleExpiration uses when no expiration is
         * configured.
         */
        private fun expireLog(owner: AdMobNativeAdapter): String {
            return owner.wrapLog(
                "DidExpire { time_seconds: ${owner.loadParams.expiration?.inWholeSeconds ?: 3600L} }"
            )
        }

        private fun expirationScheduleLog(owner: AdMobNativeAdapter, expirationMs: Long): String {
            return owner.wrapLog("Schedule expiration timer: $expirationMs ms")
        }

        private fun nativeAdLoadedLog(owner: AdMobNativeAdapter, ad: NativeAd): String {
            return owner.run {
                wrapLog(
                    "Native Ad Loaded. ${AdErrorFormatter.responseInfoSummary(ad.responseInfo)} - " +
                        "native_ad: headline: ${ad.headline} - body: ${ad.body} - " +
                        "callToAction: ${ad.callToAction} - icon: ${
                            ad.icon?.let { icon ->
                                "uri: ${icon.uri}has imagen: ${icon.drawable != null}"
                            }
                        } - " +
                        "image_count: ${ad.images.size} - starRating: ${ad.starRating} - " +
                        "store: ${ad.store} - price: ${ad.price} - advertiser: ${ad.advertiser} - " +
                        "mediaContent: ${
                            ad.mediaContent?.let { mediaContent ->
                                "aspect_ratio: ${mediaContent.aspectRatio} - " +
                                    "has_video: ${mediaContent.hasVideoContent()} - " +
                                    "has_image: ${mediaContent.mainImage != null}"
                            }
                        }"
                )
            }
        }

        private fun missingComponentsLog(owner: AdMobNativeAdapter, missing: Set<NativeComponent>): String {
            return owner.wrapLog("Missing required components: $missing")
        }

        private fun isReadyLog(owner: AdMobNativeAdapter, ready: Boolean): String {
            return owner.wrapLog("isReady() = $ready")
        }

        private fun loadLog(owner: AdMobNativeAdapter): String {
            return owner.wrapLog("Load")
        }

        private fun paidEventLog(owner: AdMobNativeAdapter, adValue: AdValue): String {
            return owner.wrapLog(
                "onPaidEvent: currencyCode=${adValue.currencyCode}, " +
                    "precisionType=${adValue.precisionType}, valueMicros=${adValue.valueMicros}"
            )
        }

        /**
         * The summary is null when the ad carries no response info.
         */
        private fun waterfallAdLog(owner: AdMobNativeAdapter, ad: NativeAd): String {
            return owner.wrapLog("Waterfall: ${ad.responseInfo?.let { AdErrorFormatter.waterfallSummary(it) }}")
        }

        private fun loadFailLog(owner: AdMobNativeAdapter, error: LoadAdError): String {
            // The summary is built from the error and the load params by AdErrorFormatter.
            return owner.wrapLog("Fail to Load.  ${AdErrorFormatter.loadErrorSummary(error, owner.loadParams)}")
        }

        private fun renderFailLog(owner: AdMobNativeAdapter, e: Exception): String {
            return owner.wrapLog("Render view failed: Exception: ${e::class.java.simpleName} | message ${e.message}")
        }

        private fun renderLog(owner: AdMobNativeAdapter): String {
            return owner.wrapLog("Render")
        }

        private fun nullAdLog(owner: AdMobNativeAdapter): String {
            return owner.wrapLog("Native Ad is null")
        }
    }
}

// Maps the mediator's ad choices position to the AdMob ad choices placement value.
private fun Int.toAdMobAdChoicesPlacement(): Int? = when (this) {
    // Swaps 0 and 1 and passes 2 and 3 through unchanged; any other input returns null, so
    // buildAdOptions leaves the placement unset.
    0 -> 1
    1 -> 0
    2 -> 2
    3 -> 3
    else -> null
}

// Maps the mediator's media aspect ratio to the AdMob media aspect ratio value.
private fun Int.toAdMobMediaAspectRatio(): Int? = when (this) {
    // Identity for 0 to 4; anything else returns null and leaves the aspect ratio unset.
    0 -> 0
    1 -> 1
    2 -> 2
    3 -> 3
    4 -> 4
    else -> null
}

// Readable name of an AdMob ad choices placement value, for logging.
private fun Int.toNativeAdChoicesPosition(): String = when (this) {
    // Unmatched values keep their number after the prefix, e.g. 7 becomes "unknow_7".
    0 -> "top_left"
    1 -> "top_right"
    2 -> "bottom_right"
    3 -> "bottom_left"
    else -> "unknow_$this"
}

// Readable name of an AdMob media aspect ratio value, for logging.
private fun Int.toNativeMediaAspectRatio(): String = when (this) {
    // Works like toNativeAdChoicesPosition, naming values 0 to 4 and labeling any other value with
    // its number.
    0 -> "unknown"
    1 -> "any"
    2 -> "landscape"
    3 -> "portrait"
    4 -> "square"
    else -> "unknow_$this"
}
