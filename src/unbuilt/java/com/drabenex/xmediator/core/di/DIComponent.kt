package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflaterDefault
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.fullscreen.ResolveShowableAd
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.tracking.NotificationPayloadFactory
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.actions.AdapterLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.BannerLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.InterstitialLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfall
import com.drabenex.xmediator.core.domain.waterfall.actions.RewardedLoadableFactory
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.BannerServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.short_
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.SelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.ClearSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetTestableNetworks
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.SaveSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingContract
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.InAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.presentation.NotInitializedInAppNetworkTestingViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuContract
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuNotInitialized
import com.weldedor.android.xmediator.core.debuggingsuite.main.presentation.MainMenuViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetAppInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.action.GetNetworksInfo
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportContract
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportNotInitialized
import com.weldedor.android.xmediator.core.debuggingsuite.report.presentation.IntegrationReportViewModel
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.ImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.SupervisorJob



internal object DIComponent {

    // The circuit breaker repository is only used when the toggle is on and the remote config provides it
    private val waterfallRepository: WaterfallRepository
        get() =
            if (XMediatorToggles.isCircuitBreakerEnabled && remoteConfigRepository.hasKey("circuit_breaker"))
                /**
                 * Both the circuit-breaker toggle and the "circuit_breaker" remote key must hold
                 * before this branch runs. The provider must then return non-null, or the `!!`
                 * throws. A null result is cached by `lazy` like any other value, so every later
                 * read with both conditions true throws too.
                 */
                waterfallRepositoryWithCircuitBreaker!!
            else
                waterfallRepositoryDefault

    /**
     * Each call builds a new `GetBidsDefault`. The session parameters, network wrapper provider,
     * consent repository and time provider are shared across all of them.
     */
    private fun createGetBidsDefault(
        placementId: String,
        bidderAdapterFactory: BidderAdapterFactory,
        serverBidderAdapterFactory: ServerBidderAdapterFactory,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        uuid: String,
    ): GetBidsDefault {

        return GetBidsDefault.create(
            placementId,
            SessionParamsRepositoryDefault,
            bidderAdapterFactory,
            serverBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository,
            timeMeasurementTimeProvider,
            application,
            activityWeakReference,
            uuid,
        )
    }

    /**
     * Only `INTERSTITIAL` is tested. Every other value, `BANNER` included, gets the rewarded
     * factory, so callers are expected to pass only the two fullscreen types.
     */
    private fun getBidderAdapter(adType: AdType): BidderAdapterFactory =
        if (adType == AdType.INTERSTITIAL) InterstitialBidderAdapterFactory() else RewardedBidderAdapterFactory()

    /**
     * Same rule as the client-side factory: anything other than `INTERSTITIAL` gets the rewarded
     * server factory.
     */
    private fun getServerBidderAdapter(adType: AdType): ServerBidderAdapterFactory =
        if (adType == AdType.INTERSTITIAL) InterstitialServerBidderAdapterFactory() else RewardedServerBidderAdapterFactory()

    // App bidders get the phone size unless sized bidding is enabled
    private fun getBannerSize(bannerSize: com.drabenex.xmediator.core.api.Banner.Size): com.drabenex.xmediator.core.api.Banner.Size {
        // The size override touches only the app-bidder factory. The inflater and the waterfall
        // request still get the requested size. For example, with the toggle off, a request for a
        // size other than Phone still bids as Phone.
        return if (!XMediatorToggles.bannerAppBidderSizeEnabled) {
            com.drabenex.xmediator.core.api.Banner.Size.Phone
        } else {
            bannerSize
        }
    }

    internal val imageDownloader: ImageDownloader by lazy {
        provideImageDownloader()
    }

    val liveTestingRepository: SelectedNetworkRepository by lazy {
        provideLiveTestingRepository()
    }

    val waterfallApi: WaterfallApi by lazy {
        provideWaterfallApi()
    }

    val notifierApi: NotifierApi by lazy {
        provideNotifierApi()
    }

    val circuitBreakerConfig: CircuitBreakerConfigurationDTO by lazy {
        provideCircuitBreakerConfig()
    }

    /**
     * This is the repository used whenever the circuit-breaker conditions in `waterfallRepository`
     * are not met.
     */
    private val waterfallRepositoryDefault: WaterfallRepository by lazy {
        provideWaterfallRepositoryDefault()
    }

    /**
     * This is nullable because the provider may produce no circuit-breaker repository. The getter
     * above dereferences it only under the toggle-and-key condition.
     */
    private val waterfallRepositoryWithCircuitBreaker: WaterfallRepository? by lazy {
        provideWaterfallRepositoryWithCircuitBreaker()
    }

    private val notifierRepository: NotifierRepository by lazy {
        provideNotifierRepository()
    }

    internal val getSelectedNetwork: GetSelectedNetwork by lazy {
        provideGetSelectedNetwork()
    }

    val networkStatusService: NetworkStatusService by lazy {
        provideNetworkStatusService()
    }

    val networkStatusMapperService: NetworkStatusMapperService by lazy {
        provideNetworkStatusMapperService()
    }

    /**
     * `test` and `verbose` default to false and reach only `ResolveShowableAd`. Each call creates
     * its own notifier service and logger under a new id.
     */
    private fun createFullscreen(
        adType: AdType,
        context: Context,
        placementId: String,
        test: Boolean = false,
        verbose: Boolean = false,
    ): Fullscreen {
        // This holds null when `context` is not an `Activity`. Being weak, it does not keep the
        // Activity alive for as long as the ad object lives.
        val activityRef = WeakReference((context as? Activity))
        // The same short id goes to the logger, the notifier and the `Fullscreen`, so their output
        // can be matched up.
        val uuid = UUID.randomUUID().short_()
        val adTypeLogger = AdTypeLogger(adType.longName, uuid)
        val notifierService = createNotifierService(placementId, adType, uuid)
        return Fullscreen(
            uuid,
            placementId,
            adType,
            coroutineDispatchers,
            adTypeLogger,
            AdNotifierProvider(notifierService, timeMeasurementTimeProvider),
            ResolveShowableAd(
                placementId = placementId,
                adType = adType,
                activityRef = activityRef,
                debugMode = test,
                verboseLogs = verbose,
                bufferService = bufferService,
            ),
        )
    }

    /**
     * The bidder factories are picked from `adType`, so only `INTERSTITIAL` and `REWARDED` give
     * distinct results here.
     */
    internal fun createFullscreenBids(
        placementId: String,
        adType: AdType,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        uuid: String,
    ): GetBidsDefault =
        createGetBidsDefault(
            placementId,
            getBidderAdapter(adType),
            getServerBidderAdapter(adType),
            application,
            activityWeakReference,
            uuid,
        )

    /**
     * The flags default to false, so omitting them gives a non-debug, non-verbose ad.
     */
    fun createRewarded(context: Context, placementId: String, test: Boolean = false, verbose: Boolean = false) =
        Rewarded(
            createFullscreen(
                AdType.REWARDED,
                context,
                placementId,
                test,
                verbose,
            )
        )

    fun createInterstitial(
        context: Context,
        placementId: String,
        test: Boolean = false,
        verbose: Boolean = false
    ) = Interstitial(
        createFullscreen(
            AdType.INTERSTITIAL,
            context,
            placementId,
            test,
            verbose,
        )
    )

    fun createBanner(
        context: Context,
        placementId: String,
        bannerSize: com.drabenex.xmediator.core.api.Banner.Size,
        test: Boolean = false,
        verbose: Boolean = false,
    ): Banner {
        // This throws `IllegalStateException` when the context's `applicationContext` is not an
        // `Application`. Nothing is built before this check.
        val application = context.applicationContext as? Application
            ?: error("XMediator Banner context must be an Activity or Application!")
        // The reference holds null when `context` is not an `Activity`. Being weak, it does not
        // keep the Activity from being collected while the banner lives.
        val activityWeakReference: WeakReference<Activity> = WeakReference(context as? Activity)
        // One id ties together the banner, its notifier, loggers, timer, waterfall and bids, so
        // all of them report under the same load.
        val uuid = UUID.randomUUID().short_()
        val notifierService = createNotifierService(placementId, AdType.BANNER, uuid)
        // The autorefresh timer runs on the main dispatcher under a `SupervisorJob`, so a failing
        // child does not cancel the timer's scope. Refresh is handed `AutorefreshTime.Never` here.
        return Banner(
            placementId,
            uuid,
            EmbeddableInflaterDefault(context.applicationContext, bannerSize),
            createResolveWaterfall(
                placementId = placementId,
                adType = AdType.BANNER,
                uuid = uuid,
                test = test,
                verbose = verbose,
                application = application,
                activityWeakReference = activityWeakReference,
                bannerSize = bannerSize,
                notifierService = notifierService,
            ),
            Timer(
                SupervisorJob() + coroutineDispatchers.main,
                taskName = "Autorefresh",
                uuid = uuid,
            ),
            AutorefreshTime.Never,
            BannerLifecycleHandler(),
            coroutineDispatchers,
            createGetBidsDefault(
                placementId,
                BannerBidderAdapterFactory(getBannerSize(bannerSize)),
                BannerServerBidderAdapterFactory(),
                application,
                activityWeakReference,
                uuid,
            ),
            if (XMediatorToggles.bannerExponentialBackoffDisabled) {
                // With exponential backoff disabled for banners, retries use
                // `RetryLoadConfiguration.Disabled` whatever the session parameters say.
                RetryLoadConfiguration.Disabled
            } else {
                // The session-wide retry configuration is read once, at banner creation.
                SessionParamsRepositoryDefault.retryLoadConfiguration
            },
            adNotifierProvider = AdNotifierProvider(notifierService, timeMeasurementTimeProvider),
            adTypeLogger = AdTypeLogger(AdType.BANNER.longName, uuid),
        )
    }

    /**
     * The repository and the time provider are resolved here, once per waterfall. Later toggle or
     * remote-config changes do not reach an already-built `ResolveWaterfall`.
     */
    internal fun createResolveWaterfall(
        placementId: String,
        adType: AdType,
        uuid: String,
        test: Boolean,
        verbose: Boolean,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
        bannerSize: com.drabenex.xmediator.core.api.Banner.Size? = null,
        notifierService: NotifierService,
    ): ResolveWaterfall = ResolveWaterfall(
        placementId,
        WaterfallRequestFactory(
            placementId = placementId,
            adType = adType,
            debugMode = test,
            verboseLogs = verbose,
            sessionParamsRepository = SessionParamsRepositoryDefault,
            appDetails = appDetails,
            deviceProvider = deviceProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            appStatusProvider = appStatusProvider,
            bannerSize = bannerSize,
            cmpEnrichedConsentRepository = cmpEnrichedConsentRepository
        ),
        waterfallRepository,
        AdapterLoader(
            uuid,
            cachingMediationNetworkWrapperProvider,
            coroutineDispatchers,
            application,
            activityWeakReference,
            factory = when (adType) {
                AdType.BANNER -> {
                    // A `BANNER` request without a size fails here with `IllegalStateException`
                    // rather than later inside the loader. The check also smart-casts `bannerSize`
                    // to non-null.
                    checkNotNull(bannerSize) { "Banner size should not be null" }
                    BannerLoadableFactory(bannerSize)
                }
                AdType.INTERSTITIAL -> InterstitialLoadableFactory()
                AdType.REWARDED -> RewardedLoadableFactory()
            },
            timeProvider = timeMeasurementTimeProvider
        ),
        coroutineDispatchers,
        timeMeasurementTimeProvider,
        statsRepository,
        uuid,
        notifierService,
        XMediatorToggles.isPopulateExtrasEnabled,
        adType = adType,
        notifiedEcpmService = com.weldedor.android.xmediator.core.di.DIComponent.notifiedEcpmService,
    )

    /**
     * `trackingEnabled` is read when the service is built. Changing the toggle later affects only
     * services created afterwards. `loadId` is the caller's uuid, which keeps notifications tied
     * to one ad instance.
     */
    internal fun createNotifierService(
        placementId: String,
        adType: AdType,
        uuid: String,
    ): NotifierService =
        NotifierService(
            notificationPayloadFactory = NotificationPayloadFactory(
                placementId = placementId,
                adType = adType,
                appDetails = appDetails,
                userPropertiesService = userPropertiesService,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                deviceProvider = deviceProvider,
                cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            ),
            notifierRepository = notifierRepository,
            statsRepository = statsRepository,
            isTrackingEnabled = XMediatorToggles.trackingEnabled,
            loadId = uuid,
        )

    /**
     * Before `initialize`, this returns a placeholder so the debugging screen can open without
     * reading `application`, which would throw.
     */
    internal fun createDebuggerSuitePresenter(): IntegrationReportContract {
        return if (isInitialized) {
            IntegrationReportViewModel(
                getappInfo = GetAppInfo(
                    context = application.applicationContext,
                    debuggingSuiteRepository = debuggingSuiteRepository,
                    xIfaProvider = xIfaProvider,
                    consentRepository = consentRepository,
                ),
                getNetworksInfo = GetNetworksInfo(
                    debuggingSuiteRepository = debuggingSuiteRepository,
                    networkStatusService = networkStatusService
                )
            )
        } else IntegrationReportNotInitialized()
    }

    /**
     * As with the integration report, a placeholder is returned until `initialize` has run.
     */
    internal fun createMainMenuViewModel(): MainMenuContract {
        return if (isInitialized) {
            MainMenuViewModel(
                getSelectedNetwork = getSelectedNetwork,
                clearSelectedNetwork = ClearSelectedNetwork(
                    selectedNetworkRepository = liveTestingRepository
                ),
            )
        } else MainMenuNotInitialized()
    }

    /**
     * As with the other debugging screens, a placeholder is returned until `initialize` has run.
     * The view model builds its own `ClearSelectedNetwork` and `SaveSelectedNetwork` on the shared
     * `liveTestingRepository`.
     */
    internal fun createInAppNetworkTestingViewModel(): InAppNetworkTestingContract {
        return if (isInitialized) {
            InAppNetworkTestingViewModel(
                getTestableNetworks = GetTestableNetworks(
                    debuggingSuiteRepository = debuggingSuiteRepository,
                    networkStatusService = networkStatusService
                ),
                getSelectedNetwork = getSelectedNetwork,
                saveSelectedNetwork = SaveSelectedNetwork(
                    selectedNetworkRepository = liveTestingRepository
                ),
                clearSelectedNetwork = ClearSelectedNetwork(
                    selectedNetworkRepository = liveTestingRepository
                ),
            )
        } else NotInitializedInAppNetworkTestingViewModel()

    }


}
