/*
 * Banner ties one placement's waterfall to a view. loadAd gets bids on the io dispatcher and
 * resolves the waterfall. On a fill it wraps the adapter in a ShownAd, puts the adapter's view in
 * the inflater's layout, and schedules a refresh with the back end's time. On a failure the
 * listener is told, and either RetryLoad or the refresh timer starts the next load. The internal
 * resume and pause set the visible flag and start or stop the timer; for networks that do not
 * report their own impressions, becoming visible is what counts one. All work runs in the
 * main-dispatcher scope that destroy cancels.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import android.content.Context
import android.view.View
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.api.listeners.ShowListener
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.Embeddable
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflater
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.banner.ViewVisibilityFrameLayout
import com.drabenex.xmediator.core.domain.core.AppVisibilityAwareTimer
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.actions.BannerLoadable
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfall
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.toPublic
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.getNetworkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A banner ad. Its [view], put in the app's layout, shows the ad the banner loaded; the ad's
 * impression is counted once it is on screen (or when its network tells it), and while the view is
 * on screen a new ad is loaded each time the back end's refresh time passes. A failed load is tried
 * again as the retry configuration says, or else after the refresh time.
 */
public class Banner internal constructor(
    private val placementId: String,
    private val uuid: String,
    private val embeddableInflater: EmbeddableInflater,
    private val resolveWaterfall: ResolveWaterfall,
    private val timer: Timer,
    private var autorefreshTime: AutorefreshTime,
    bannerLifecycleHandler: BannerLifecycleHandler,
    private val dispatchers: CoroutineDispatchers,
    private val getBids: GetBidsDefault,
    retryLoadConfiguration: RetryLoadConfiguration,
    private val adNotifierProvider: AdNotifierProvider,
    private val adTypeLogger: AdTypeLogger,
) {
    /**
     * Every call to it comes from the banner's scope, so on the main thread; while it is null,
     * events are dropped and not replayed later.
     */
    public var listener: Listener? = null

    /**
     * The ad space this banner's impressions are told with.
     */
    public var adSpace: String? = null

    /**
     * Read from the inflater on each access, so it can be null. view below is captured once at
     * construction, and checkNotNull throws IllegalStateException if the inflater had no view
     * then.
     */
    internal val viewInternal: ViewVisibilityFrameLayout?
        get() = embeddableInflater.view

    /**
     * The banner's view, to put in the app's layout: it holds the ad the banner shows.
     */
    public val view: View = checkNotNull(embeddableInflater.view)

    /**
     * Whether the banner holds a loaded ad.
     */
    public val isReady: Boolean
        get() = shownAd != null

    /**
     * The main dispatcher delivers the listener calls on the main thread, where views are touched.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + dispatchers.main)
    /**
     * Only an Enabled configuration gets a RetryLoad. Its timer runs in the banner's scope, so
     * destroy's cancel stops it too. With null, a failed load waits for the refresh time instead.
     */
    private val retry: RetryLoad? = (retryLoadConfiguration as? RetryLoadConfiguration.Enabled)?.let {
        RetryLoad(it, AppVisibilityAwareTimer(coroutineScope, taskName = "Retry load", uuid = uuid))
    }
    /**
     * The running load. loadAd checks it so that a user load, a refresh and a retry never overlap.
     */
    private var loading: Job? = null
    /**
     * Null before the first fill and after destroy; isReady reads it, and onFill destroys the
     * previous one before replacing it.
     */
    private var shownAd: ShownAd? = null
    /**
     * Kept so that an ad filled while the view is already on screen counts its impression at once
     * in onFill, since resume will not come again for it.
     */
    private var visible = false
    /**
     * Once set, load returns early and a second destroy does nothing.
     */
    private var destroyed = false

    private fun log(level: Level = Level.INFO, message: () -> String) = adTypeLogger.log(level, message)

    init {
        log { "Banner created for waterfall: $placementId" }
        // Launched in the banner's scope, so destroy's cancel also ends this coroutine.
        coroutineScope.launch { bannerLifecycleHandler.initialize(this@Banner) }
    }

    /**
     * Loads a new ad; the ad shown, if any, stays until the new one is loaded.
     */
    @JvmOverloads
    public fun load(customProperties: CustomProperties = CustomProperties()) {
        log { "Called Banner#load()" }
        if (destroyed) {
            log(Level.WARN) { "Cannot perform load. Banner destroyed." }
            return
        }
        // A load asked for starts anew: no refresh or retry is left pending.
        timer.cancel()
        // Clearing the retry's count means a user load starts the retry sequence from its first
        // attempt.
        retry?.reset()
        loadAd(customProperties)
    }

    private fun loadAd(customProperties: CustomProperties) {
        // A load already running makes this call return without starting another; the running one
        // schedules its own refresh or retry when it ends.
        if (loading?.isActive == true) {
            log(Level.WARN) { "Cannot perform load. Banner is loading." }
            return
        }
        loading = coroutineScope.launch {
            // Bidding runs off the main thread; the coroutine comes back to the main dispatcher
            // for the listener and the waterfall.
            val bids = withContext(dispatchers.io) { getBids() }
            listener?.onPrebiddingFinished(bids.toPrebiddingResult())
            // NoFill carries the waterfall's load result to the listener. RequestError has only
            // the HTTP error, so the listener gets null as the result.
            when (val result = resolveWaterfall.resolveFFI(bids, customProperties)) {
                is Either.Success -> onFill(result.value, customProperties)
                is Either.Error -> when (val failure = result.error) {
                    is WaterfallFailure.NoFill -> onFailedToLoad(LoadError.NoFill, failure.loadResult, customProperties)
                    is WaterfallFailure.RequestError -> onFailedToLoad(LoadError.RequestFailed(failure.httpError), null, customProperties)
                }
            }
        }
    }

    private fun onFill(waterfallLoaded: WaterfallLoaded, customProperties: CustomProperties) {
        // The ad is shown at once, so the waterfall keeps the adapter it loaded.
        waterfallLoaded.consumed()
        val loadResult = waterfallLoaded.loadResult
        log { "(lid:${loadResult.lifecycleId}) Loaded - Network: ${getNetworkName(loadResult)}" }
        retry?.reset()
        // The previous ad's showListener is cleared before its adapter is destroyed, so late
        // events from the old ad never reach the listener.
        shownAd?.destroy()
        val adapter = (waterfallLoaded.mutableLoadable as BannerLoadable).bannerAdapter
        // The notifier of this load is told onLoad at once; show, impression and click go to the
        // same notifier later through the ShownAd.
        val ad = ShownAd(loadResult, adapter, adNotifierProvider[waterfallLoaded].apply { onLoad() })
        shownAd = ad
        // An adapter with no view puts nothing in the inflater.
        adapter.view?.let { embeddableInflater.inflate(Embeddable(it)) }
        listener?.onLoaded(loadResult.toPublic())
        // Show events the adapter told before this are handed on now, after onLoaded.
        adapter.showListener = ad
        // While the view is not visible, the impression waits for the next resume.
        if (visible) ad.onVisible()
        // Each fill takes the refresh time from its own ad configuration, so the back end can
        // change or stop the refresh per load.
        autorefreshTime = loadResult.adConfiguration.autoRefresh
        scheduleRefresh(customProperties)
    }

    private fun onFailedToLoad(loadError: LoadError, loadResult: InternalLoadResult?, customProperties: CustomProperties) {
        log { "${loadResult?.let { "(lid:${it.lifecycleId}) " } ?: ""}Load failed: $loadError" }
        // Only a NoFill has a load result, so a RequestError keeps the refresh time of the last
        // load.
        loadResult?.let { autorefreshTime = it.adConfiguration.autoRefresh }
        listener?.onFailedToLoad(loadError, loadResult?.toPublic())
        // With retry enabled, a failure schedules no refresh; the next load comes only from
        // RetryLoad or from load.
        if (retry != null) {
            retry.invoke { loadAd(customProperties) }
        } else {
            scheduleRefresh(customProperties)
        }
    }

    /**
     * The refresh timer counts only while the banner is on screen.
     */
    private fun scheduleRefresh(customProperties: CustomProperties) {
        (autorefreshTime as? AutorefreshTime.Milliseconds)?.let { time ->
            timer.schedule(time.value) { loadAd(customProperties) }
        }
    }

    /**
     * The banner's view is on screen, in an app in the foreground.
     */
    internal fun resume() {
        log(Level.DEBUG) { "Banner is visible" }
        visible = true
        // The refresh timer counts down only between resume and pause.
        timer.resume()
        // Counts the impression of an ad not yet counted; ShownAd itself makes sure it is counted
        // only once.
        shownAd?.onVisible()
    }

    internal fun pause() {
        log(Level.DEBUG) { "Banner is not visible" }
        visible = false
        // Only the refresh timer stops; an impression already counted stays counted.
        timer.pause()
    }

    public fun destroy() {
        log { "Called Banner#destroy()" }
        // Repeated calls return here, after logging.
        if (destroyed) return
        destroyed = true
        timer.cancel()
        retry?.reset()
        // Cancelling the scope stops any running load and the retry's timer, so no callback
        // arrives after destroy.
        coroutineScope.cancel()
        shownAd?.destroy()
        shownAd = null
        // Destroyed last, after the ad's adapter, which may hold a view inside the inflater's
        // layout.
        embeddableInflater.destroy()
    }

    /**
     * The ad a banner shows, with the notifier of its load. Its impression is counted once: when
     * the network tells it, for a network that does, else when it is first on screen.
     */
    private inner class ShownAd(
        private val loadResult: InternalLoadResult,
        private val adapter: BannerAdapter,
        private val adNotifier: AdNotifier,
    ) : AdapterShowListener {
        /**
         * Kept per ShownAd, so every new ad counts its own impression once, whether it comes from
         * the network or from being visible.
         */
        private var impressionCounted = false

        fun onVisible() {
            // Ads of networks that report impressions ignore visibility and wait for
            // onNetworkImpression.
            if (!adapter.networkImpressionAware) countImpression()
        }

        private fun countImpression() {
            if (impressionCounted) return
            impressionCounted = true
            log { "(lid:${loadResult.lifecycleId}) Impression - Network: ${getNetworkName(loadResult)}" }
            adNotifier.onShow()
            adNotifier.notifyImpression()
            // When ImpressionData.from returns null, the listener gets no onImpression, but the
            // notifier has already been told of the show and the impression.
            ImpressionData.from(uuid, loadResult.toPublic(), placementId, adSpace)?.let { listener?.onImpression(it) }
        }

        override fun onNetworkImpression() {
            listener?.onNetworkImpression(loadResult.toPublic())
            // The listener always hears of the network's impression; it counts as the banner's
            // only for networks flagged as impression aware.
            if (adapter.networkImpressionAware) countImpression()
        }

        override fun onShowed() {
            listener?.onShowed()
        }

        override fun onClicked() {
            adNotifier.notifyClick()
            listener?.onClicked()
        }

        override fun onDismissed() {
            listener?.onDismissed()
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            // The when is exhaustive over AdapterShowError, so a new variant will not compile
            // until it is mapped here.
            val showError = when (adapterShowError) {
                is AdapterShowError.ShowFailed -> ShowError.ShowFailed(adapterShowError.adapterCode, adapterShowError.errorName)
            }
            adNotifier.notifyImpressionError(showError)
            listener?.onFailedToShow(showError)
        }

        fun destroy() {
            // Cleared first, so nothing the adapter reports while it is being destroyed is
            // forwarded.
            adapter.showListener = null
            adapter.destroy()
        }
    }

    /**
     * A listener to get notified about the Banner ad status; only the load and the impression and
     * click must be handled. onNetworkImpression tells the impression the ad's network counted.
     */
    public interface Listener : LoadListener, ShowListener {
        /**
         * Show, dismiss and show failure default to doing nothing, which leaves load, impression
         * and click for implementers to handle.
         */
        override fun onShowed(): Unit = Unit

        override fun onFailedToShow(showError: ShowError): Unit = Unit

        override fun onDismissed(): Unit = Unit

        /**
         * Called for every network impression, even when the banner counts its own impression from
         * visibility.
         */
        public fun onNetworkImpression(loadResult: LoadResult): Unit = Unit
    }

    /**
     * The sizes a banner is requested in, in dp.
     */
    public sealed class Size(public val width: Int, public val height: Int) {
        /**
         * The same sizes as BannerSize's; BannerSize.from maps each object to its counterpart.
         */
        public object Phone : Size(320, 50)
        public object Tablet : Size(728, 90)
        public object Mrec : Size(300, 250)

        /**
         * As wide as asked (or as the screen), as high as a standard banner of that width: a
         * leaderboard's where one fits, else a phone banner's. Networks are asked for, and the back
         * end told, the fixed size of that height.
         */
        public class Adaptive private constructor(width: Int, height: Int) : Size(width, height) {
            /**
             * The private constructor means every Adaptive comes from create, whose height is
             * always a phone's or a tablet's.
             */
            public companion object {
                /**
                 * [maxWidth] in dp; without it, the screen's width.
                 */
                @JvmStatic
                @JvmOverloads
                public fun create(context: Context, maxWidth: Int? = null): Adaptive {
                    val metrics = context.resources.displayMetrics
                    // Pixels over density gives dp. For example, 1080 px at density 2.75 is 392
                    // dp, and 2048 px at density 2.0 is 1024 dp.
                    val width = maxWidth ?: (metrics.widthPixels / metrics.density).toInt()
                    // 392 dp is below the tablet width of 728, so the height is 50; 1024 dp, or a
                    // maxWidth of 800, gets 90.
                    return Adaptive(width, if (width >= Tablet.width) Tablet.height else Phone.height)
                }
            }
        }
    }

    public companion object {
        /**
         * Builder method to create an instance for this class.
         *
         * @param placementId placement id to be associated while requesting Ads.
         * [activity] is the one networks load the ad with; without one, the application's.
         */
        @JvmStatic
        @JvmOverloads
        public fun create(
            activity: Activity?,
            placementId: String,
            size: Size,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Banner {
            // Throws IllegalStateException with this message when called before the SDK is
            // initialized.
            check(DIComponent.isInitialized) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }
            // Without an activity, the application is used.
            return DIComponent.createBanner(activity ?: DIComponent.application, placementId, size, test, verbose)
        }

        /**
         * Builder method to create an instance for this class.
         *
         * @param placementId placement id to be associated while requesting Ads.
         */
        @JvmStatic
        public fun create(placementId: String, size: Size): Banner = create(null, placementId, size)
    }
}
