/*
 * A single global object builds and hands out the SDK's shared services and creates each ad object
 * with its own wiring. `initialize` must run first: it stores the application, app key, client
 * version and HTTP client, which the `application` getter and `isInitialized` depend on. Most
 * services are `by lazy` properties, so each is built on first read by a top-level provide
 * function and then reused by every later ad. The `create…` methods combine these shared instances
 * with objects made fresh per call, tied together by a new UUID. Toggles are read at call time to
 * pick the clock, the waterfall repository and several per-ad settings.
 */
package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.core.DataStore

import com.drabenex.xmediator.core.api.AppOpen
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflaterDefault
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.BannerServerBidderAdapterFactory
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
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
import com.drabenex.xmediator.core.domain.waterfall.actions.AppOpenLoadableFactory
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
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.InterstitialServerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.RewardedServerBidderAdapterFactory
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.short
import com.drabenex.xmediator.core.domain.buffer.AdBufferServiceDefault
import com.drabenex.xmediator.core.domain.consent.ChildDirectedClearProcessor
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.StandardClockTimeProvider
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.UptimeClockTimeProvider
import com.drabenex.xmediator.core.domain.initialization.InitializationRequestFactory
import com.drabenex.xmediator.core.domain.initialization.Initialize
import com.drabenex.xmediator.core.domain.initialization.Initializer
import com.drabenex.xmediator.core.domain.initialization.RemoteConfigRepository
import com.drabenex.xmediator.core.domain.logger.LocalLogsService
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesServiceDefault
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.DefaultRulesRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.action.SendErrors
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorReportFactory
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportsApi
import com.drabenex.xmediator.core.infrastructure.providers.AdapterVersionsProvider
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure.InMemoryPartnerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

import okhttp3.OkHttpClient

import retrofit2.Retrofit

internal object DIComponent {

    /**
     * Stays null until `initialize` stores it, and `initialize` may store null when the caller
     * passes none.
     */
    internal var clientVersion: String? = null

    /**
     * Backing field for `application`. It is written only by `initialize`, and code outside this
     * object reads it through that getter, which throws while it is still null.
     */
    private var nullableApplication: Application? = null

    /**
     * Has no value until `initialize` sets it, so reading it earlier throws
     * `UninitializedPropertyAccessException`; `isInitialized` checks this same state.
     */
    internal lateinit var appKey: String

    /**
     * Rebuilt on every `initialize` call; its `init()` runs only when the adapter-versions toggle
     * is on.
     */
    internal var adaptersVersionProvider: AdapterVersionsProvider? = null

    /**
     * Built eagerly when the object is first loaded, unlike the lazy services below, so it exists
     * even before `initialize`.
     */
    internal val networkRepository: NetworkRepository = InMemoryPartnerRepository()

    /**
     * Has no backing field, so every read asks `HostSupplier` again and a host change is seen at
     * once.
     */
    val xMediatorHost: String
        get() = HostSupplier.host

    /**
     * Typed as the `UserPropertiesService` interface, while `userPropertiesService` below is the
     * concrete default that the request and notification factories receive.
     */
    internal val userPropertiesServiceExternal: UserPropertiesService by lazy {
        provideUserPropertiesServiceExternal()
    }

    val userPropertiesService: UserPropertiesServiceDefault by lazy {
        provideUserPropertiesService()
    }

    internal val consentRepository: ConsentInformationRepository by lazy {
        provideConsentRepository()
    }

    val cmpEnrichedConsentRepository: LocalCMPEnrichedConsentRepository by lazy {
        provideCmpEnrichedConsentRepository()
    }

    /**
     * Throws `IllegalStateException` with the message below whenever `initialize` has not stored
     * an application yet, so lazy services that need it fail at first use instead of holding null.
     */
    internal val application: Application
        get() = checkNotNull(nullableApplication) {
            "Application should not be null. Make sure to call XMediator.initialize() before requesting any ads."
        }

    val bundleId: String by lazy {
        provideBundleId()
    }

    internal val appVersion: String by lazy {
        provideAppVersion()
    }

    /**
     * Private and shared by the initialization request, error sending, waterfall requests and
     * notification payloads, so all of them use one instance.
     */
    private val appDetails: AppDetails by lazy {
        provideAppDetails()
    }

    internal val localLogsService: LocalLogsService by lazy {
        provideLocalLogsService()
    }

    val testDeviceSettingsRepository: TestDeviceSettingsRepository by lazy {
        provideTestDeviceSettingsRepository()
    }

    val coroutineDispatchers: CoroutineDispatchers by lazy {
        provideCoroutineDispatchers()
    }

    val statsRepository: StatsRepositoryDefault by lazy {
        provideStatsRepository()
    }

    /**
     * Only the standard clock is exposed beyond this object; code here reaches either clock
     * through `timeMeasurementTimeProvider`.
     */
    internal val standardClockTimeProvider: StandardClockTimeProvider by lazy {
        provideStandardClockTimeProvider()
    }

    private val uptimeClockTimeProvider: UptimeClockTimeProvider by lazy {
        provideUptimeClockTimeProvider()
    }

    val errorsRepository: FileErrorReportsRepository by lazy {
        provideErrorsRepository()
    }

    val rulesRepository: DefaultRulesRepository by lazy {
        provideRulesRepository()
    }

    val errorAttributionService: ErrorAttributionService by lazy {
        provideErrorAttributionService()
    }

    private val errorMessageBuilder: ErrorMessageBuilder by lazy {
        provideErrorMessageBuilder()
    }

    val errorReportFactory: ErrorReportFactory by lazy {
        provideErrorReportFactory()
    }

    /**
     * Given only to the `SendErrors` built in `createInitialize`. Because it is lazy, repeated
     * `createInitialize` calls share one scope.
     */
    private val errorHandlingScope: CoroutineScope by lazy {
        provideErrorHandlingScope()
    }

    private val crashHandler: CrashHandler by lazy {
        provideCrashHandler()
    }

    private val anrHandler: AnrHandler by lazy {
        provideAnrHandler()
    }

    /**
     * One instance is shared by `Initialize`, every `AdapterLoader` and every `GetBidsDefault`, so
     * the wrappers it caches are shared too.
     */
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider by lazy {
        provideCachingMediationNetworkWrapperProvider()
    }

    val retrofit: Retrofit by lazy {
        provideRetrofit()
    }

    val initializationApi: InitializationApi by lazy {
        provideInitializationApi()
    }

    private val errorReportsApi: ErrorReportsApi by lazy {
        provideErrorReportsApi()
    }

    val xIfaProvider: XIfaProvider by lazy {
        provideXIfaProvider()
    }

    val prebidPartnersRepository: PrebidPartnersRepository by lazy {
        providePrebidPartnersRepository()
    }

    private val initializationRepository: InitializationRepositoryDefault by lazy {
        provideInitializationRepository()
    }

    val waterfallCache: WaterfallCache by lazy {
        provideWaterfallCache()
    }

    val remoteConfigRepository: RemoteConfigRepository by lazy {
        provideRemoteConfigRepository()
    }

    val deviceProvider: DeviceProvider by lazy {
        provideDeviceProvider()
    }

    private val appStatusProvider: AppStatusProvider by lazy {
        provideAppStatusProvider()
    }

    /**
     * The same buffer service is passed to `Initialize` and to every `ResolveShowableAd`, so
     * fullscreen ads read from the buffer that initialization set up.
     */
    private val bufferService: AdBufferServiceDefault by lazy {
        provideBufferService()
    }

    internal val initializer: Initializer by lazy {
        provideInitializer()
    }

    private val gestureDetector: GestureDetector by lazy {
        provideGestureDetector()
    }

    val debuggingSuiteRepository: DebuggingSuiteRepository by lazy {
        provideDebuggingSuiteRepository()
    }

    val childDirectedClearProcessor: ChildDirectedClearProcessor by lazy {
        provideChildDirectedClearProcessor()
    }

    /**
     * Evaluated on every read, not cached. Objects built after the latency toggle changes get the
     * other clock, while objects built earlier keep the one they received.
     */
    internal val timeMeasurementTimeProvider : TimeProvider
        get () =
            if (XMediatorToggles.isLatencyFixDisabled) {
                standardClockTimeProvider
            } else {
                uptimeClockTimeProvider
            }

    /**
     * True once `initialize` has assigned `appKey`. That assignment follows the application
     * assignment, so when this is true `application` no longer throws.
     */
    val isInitialized: Boolean
        get() = ::appKey.isInitialized

    /**
     * Can be called more than once; each call overwrites the stored values and builds a new
     * `AdapterVersionsProvider`. The stats repository is created and initialized here only when
     * device properties are enabled; otherwise it stays unbuilt until first read elsewhere.
     */
    fun initialize(application: Application, appKey: String, clientVersion: String?, okHttpClient: OkHttpClient) {
        nullableApplication = application
        this.appKey = appKey
        this.clientVersion = clientVersion
        this.okHttpClient = okHttpClient
        if (XMediatorToggles.devicePropertiesEnabled)
            statsRepository.initialize(application)

        adaptersVersionProvider = AdapterVersionsProvider(application.applicationContext).apply {
            if (XMediatorToggles.adapterVersionsEnabled) {
                init()
            }
        }
    }

    /**
     * Nullable because it is set only inside `initialize`.
     */
    internal var okHttpClient: OkHttpClient? = null

    /**
     * Builds a new `Initialize` on every call. The request factory, `SendErrors` and lifecycle
     * logger are new each time, while the shared services come from the lazy properties. The
     * application is taken from the activity, not from the stored field, and `test` also switches
     * `SendErrors` into debug mode. The activity is held only weakly.
     */
    fun createInitialize(activity: Activity, test: Boolean, verbose: Boolean): Initialize {
        val application = activity.application
        return Initialize(
            coroutineDispatchers = coroutineDispatchers,
            initializationRequestFactory = InitializationRequestFactory(
                test = test,
                verbose = verbose,
                appDetails = appDetails,
                deviceProvider = deviceProvider,
                appStatusProvider = appStatusProvider,
                consentRepository = cmpEnrichedConsentRepository,
                userPropertiesService = userPropertiesService
            ),
            cachingMediationNetworkWrapperProvider = cachingMediationNetworkWrapperProvider,
            initializationRepository = initializationRepository,
            application = application,
            activityWeakReference = WeakReference(activity),
            timeProvider = timeMeasurementTimeProvider,
            statsRepository = statsRepository,
            userPropertiesService = userPropertiesService,
            crashHandler = crashHandler,
            anrHandler = anrHandler,
            sendErrors = SendErrors(
                errorHandlingScope = errorHandlingScope,
                errorReportsRepository = errorsRepository,
                errorMessageBuilder = errorMessageBuilder,
                errorReportsApi = errorReportsApi,
                appDetails = appDetails,
                userPropertiesService = userPropertiesService,
                sessionParamsRepository = SessionParamsRepositoryDefault,
                deviceProvider = deviceProvider,
                appStatusProvider = appStatusProvider,
                debugMode = test,
                verboseLogs = verbose,
                cmpEnrichedConsentRepository = cmpEnrichedConsentRepository,
            ),
            lifecycleLoggerService = AppLifecycleLogger(),
            consentInformationRepository = consentRepository,
            bufferService = bufferService,
            remoteConfigRepository = remoteConfigRepository,
            waterfallCache = waterfallCache,
            xIfaProvider = xIfaProvider,
            localLogsService = localLogsService,
            debuggingSuiteRepository = debuggingSuiteRepository,
            appDetails = appDetails,
            testDeviceSettingsRepository = testDeviceSettingsRepository,
            gestureDetector = gestureDetector,
            xMediatorDataStore = application.getXMediatorDataStore()
        )
    }

    // The circuit breaker repository is only used when the toggle is on and the remote config provides it
    private val waterfallRepository: WaterfallRepository
        get() =
            if (XMediatorToggles.isCircuitBreakerEnabled && remoteConfigRepository.hasKey("circuit_breaker"))
                /**
                 * Evaluated on each access. The `!!` requires the circuit-breaker provider to have
                 * returned non-null whenever the toggle is on and the remote config has the
                 * `circuit_breaker` key; otherwise a `NullPointerException` is thrown here.
                 */
                waterfallRepositoryWithCircuitBreaker!!
            else
                waterfallRepositoryDefault

    /**
     * Shared helper for fullscreen and banner bidding. It adds the session params object, the
     * wrapper provider, the enriched consent repository and the current measurement clock to the
     * per-ad values passed in.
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
     * Checks only for interstitial, so any other type gets the rewarded factory. For example,
     * `AdType.APP_OPEN` passed to `createFullscreenBids` is handled by
     * `RewardedBidderAdapterFactory`.
     */
    private fun getBidderAdapter(adType: AdType): BidderAdapterFactory =
        if (adType == AdType.INTERSTITIAL) InterstitialBidderAdapterFactory() else RewardedBidderAdapterFactory()

    /**
     * Uses the same two-way split as `getBidderAdapter`, so the client-side and server-side
     * factories always match for a given type.
     */
    private fun getServerBidderAdapter(adType: AdType): ServerBidderAdapterFactory =
        if (adType == AdType.INTERSTITIAL) InterstitialServerBidderAdapterFactory() else RewardedServerBidderAdapterFactory()

    val waterfallApi: WaterfallApi by lazy {
        provideWaterfallApi()
    }

    val notifierApi: NotifierApi by lazy {
        provideNotifierApi()
    }

    /**
     * Nullable because the provider may return no configuration; it is built once on first read
     * and never refreshed.
     */
    val circuitBreakerConfig: CircuitBreakerConfigurationDTO? by lazy {
        provideCircuitBreakerConfig()
    }

    private val waterfallRepositoryDefault: WaterfallRepository by lazy {
        provideWaterfallRepositoryDefault()
    }

    /**
     * Nullable lazy. The `waterfallRepository` getter dereferences it only when the
     * circuit-breaker toggle and the remote key both hold.
     */
    private val waterfallRepositoryWithCircuitBreaker: WaterfallRepository? by lazy {
        provideWaterfallRepositoryWithCircuitBreaker()
    }

    private val notifierRepository: NotifierRepository by lazy {
        provideNotifierRepository()
    }
    /**
     * `test` and `verbose` default to false, which is what app-open ads get because
     * `createAppOpen` passes neither.
     */
    private fun createFullscreen(
        adType: AdType,
        context: Context,
        placementId: String,
        test: Boolean = false,
        verbose: Boolean = false,
    ): Fullscreen {
        // A context that is not an `Activity` yields a reference holding null. The weak reference
        // keeps the ad from holding the activity alive.
        val activityRef: WeakReference<Activity> = WeakReference(context as? Activity)
        // This one id is passed to the logger, the notifier service and `Fullscreen`, so every log
        // line and notification from this ad carries the same tag.
        val uuid = UUID.randomUUID().short()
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
     * Builds bidding for a fullscreen ad whose type selects both factory types through
     * `getBidderAdapter` and `getServerBidderAdapter`.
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
     * Each call creates a separate `Fullscreen` with its own UUID and notifier, so two rewarded
     * objects for one placement do not share state apart from the singletons.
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

    /**
     * Exposes no test or verbose flags, so app-open ads always use the defaults of false.
     */
    fun createAppOpen(context: Context, placementId: String) =
        AppOpen(createFullscreen(AdType.APP_OPEN, context, placementId))

    /**
     * Builds one banner with its own UUID and notifier service. The waterfall resolver, the
     * autorefresh timer, bidding, retry settings and the notifier provider are all created here
     * and handed to `Banner`.
     */
    fun createBanner(
        context: Context,
        placementId: String,
        bannerSize: com.drabenex.xmediator.core.api.Banner.Size,
        test: Boolean = false,
        verbose: Boolean = false,
    ): Banner {
        // Throws `IllegalStateException` when the application context is not an `Application`. The
        // context itself may be any `Context`, but only an `Activity` also fills the weak
        // reference below.
        val application = context.applicationContext as? Application
            ?: error("XMediator Banner context must be an Activity or Application!")
        val activityWeakReference: WeakReference<Activity> = WeakReference(context as? Activity)
        val uuid = UUID.randomUUID().short()
        // The same notifier service is given to both `createResolveWaterfall` and the
        // `AdNotifierProvider` below, so waterfall and ad-event notifications share one payload
        // factory and UUID.
        val notifierService = createNotifierService(placementId, AdType.BANNER, uuid)
        // Each banner's timer runs on a new `SupervisorJob` on the main dispatcher, so a failing
        // timer child does not cancel its siblings and timers of different banners do not share a
        // job. Autorefresh starts as `Never`.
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
                // When exponential backoff is disabled for banners, failed loads use the
                // `Disabled` retry configuration.
                RetryLoadConfiguration.Disabled
            } else {
                // Otherwise the value comes from the session params at the moment the banner is
                // built, not when it later retries.
                SessionParamsRepositoryDefault.retryLoadConfiguration
            },
            adNotifierProvider = AdNotifierProvider(notifierService, timeMeasurementTimeProvider),
            adTypeLogger = AdTypeLogger(AdType.BANNER.longName, uuid),
        )
    }

    // App bidders get the phone size unless sized bidding is enabled
    private fun getBannerSize(bannerSize: com.drabenex.xmediator.core.api.Banner.Size): com.drabenex.xmediator.core.api.Banner.Size {
        // The requested size still goes unchanged to the inflater and the waterfall. For example,
        // with the toggle off a non-phone size request bids as `Phone` but is still inflated and
        // requested at its own size.
        return if (!XMediatorToggles.bannerAppBidderSizeEnabled) {
            com.drabenex.xmediator.core.api.Banner.Size.Phone
        } else {
            bannerSize
        }
    }

    /**
     * Builds a waterfall resolver for one ad. The `adType` selects the loadable factory, and
     * `waterfallRepository` is resolved when this runs, so the circuit-breaker choice is fixed for
     * the resolver's lifetime.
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
                // For banners, `bannerSize` is required even though it defaults to null; without
                // it the `checkNotNull` below throws `IllegalStateException`.
                AdType.BANNER -> {
                    checkNotNull(bannerSize) { "Banner size should not be null" }
                    BannerLoadableFactory(bannerSize)
                }
                AdType.INTERSTITIAL -> InterstitialLoadableFactory()
                AdType.REWARDED -> RewardedLoadableFactory()
                AdType.APP_OPEN -> AppOpenLoadableFactory()
                else -> error("${adType.longName} ads have no waterfall")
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
     * Builds a notifier service for one ad. `shouldTrack` reads the tracking toggle once, so a
     * service keeps that value even if the toggle changes later.
     */
    internal fun createNotifierService(
        placementId: String,
        adType: AdType,
        uuid: String,
    ): NotifierService =
        NotifierService(
            payloadFactory = NotificationPayloadFactory(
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
            shouldTrack = XMediatorToggles.trackingEnabled,
            uuid = uuid,
        )
}

// Each provideX() is the factory object of the same stem in this package.
private fun provideAnrHandler() = AnrHandlerFactory.invoke()
/**
 * Each provide function is called only from its matching lazy property, so its factory runs on the
 * first read of that property. If the factory throws, the lazy stays unset and the next read calls
 * it again.
 */
private fun provideAppDetails() = AppDetailsFactory.invoke()
private fun provideAppStatusProvider() = AppStatusProviderFactory.invoke()
private fun provideAppVersion() = AppVersionProvider.invoke()
private fun provideBufferService() = BufferServiceFactory.invoke()
private fun provideBundleId() = BundleIdProvider.invoke()
private fun provideCachingMediationNetworkWrapperProvider() = CachingMediationNetworkWrapperProviderFactory.invoke()
private fun provideChildDirectedClearProcessor() = ChildDirectedClearProcessorFactory.invoke()
private fun provideCmpEnrichedConsentRepository() = CmpEnrichedConsentRepositoryFactory.invoke()
private fun provideConsentRepository() = ConsentRepositoryFactory.invoke()
private fun provideCoroutineDispatchers() = CoroutineDispatchersFactory.invoke()
private fun provideCrashHandler() = CrashHandlerFactory.invoke()
private fun provideDebuggingSuiteRepository() = DebuggingSuiteRepositoryFactory.invoke()
private fun provideDeviceProvider() = DeviceProviderFactory.invoke()
private fun provideErrorAttributionService() = ErrorAttributionServiceFactory.invoke()
private fun provideErrorHandlingScope() = ErrorHandlingScopeFactory.invoke()
private fun provideErrorMessageBuilder() = ErrorMessageBuilderFactory.invoke()
private fun provideErrorReportFactory() = ErrorReportFactoryProvider.invoke()
private fun provideErrorReportsApi() = ErrorReportsApiFactory.invoke()
private fun provideErrorsRepository() = ErrorsRepositoryFactory.invoke()
private fun provideGestureDetector() = GestureDetectorFactory.invoke()
private fun provideInitializationApi() = InitializationApiFactory.invoke()
private fun provideInitializationRepository() = InitializationRepositoryFactory.invoke()
private fun provideInitializer() = InitializerFactory.invoke()
private fun provideLocalLogsService() = LocalLogsServiceFactory.invoke()
private fun providePrebidPartnersRepository() = PrebidPartnersRepositoryFactory.invoke()
private fun provideRemoteConfigRepository() = RemoteConfigRepositoryFactory.invoke()
private fun provideRetrofit() = RetrofitFactory.invoke()
private fun provideRulesRepository() = RulesRepositoryFactory.invoke()
private fun provideStandardClockTimeProvider() = StandardClockTimeProviderFactory.invoke()
private fun provideStatsRepository() = StatsRepositoryFactory.invoke()
private fun provideTestDeviceSettingsRepository() = TestDeviceSettingsRepositoryFactory.invoke()
private fun provideUptimeClockTimeProvider() = UptimeClockTimeProviderFactory.invoke()
private fun provideUserPropertiesService() = UserPropertiesServiceFactory.invoke()
private fun provideUserPropertiesServiceExternal() = UserPropertiesServiceExternalFactory.invoke()
private fun provideWaterfallCache() = WaterfallCacheFactory.invoke()
private fun provideXIfaProvider() = XIfaProviderFactory.invoke()
/**
 * The result is held in a nullable lazy, so a null returned here is cached like any other value.
 */
private fun provideCircuitBreakerConfig() = CircuitBreakerConfigProvider.invoke()
private fun provideNotifierApi() = NotifierApiFactory.invoke()
private fun provideNotifierRepository() = NotifierRepositoryFactory.invoke()
private fun provideWaterfallApi() = WaterfallApiFactory.invoke()
private fun provideWaterfallRepositoryDefault() = WaterfallRepositoryDefaultFactory.invoke()
private fun provideWaterfallRepositoryWithCircuitBreaker() = WaterfallRepositoryWithCircuitBreakerFactory.invoke()

/**
 * The `preferencesDataStore` delegate keeps a single `DataStore` for this file name per process,
 * so every `Context` that reads the property gets the same store.
 */
private val Context.xMediatorDataStore: DataStore<Preferences> by preferencesDataStore(name = "xmediator_datastore")
/**
 * A separate file from the main store, so waterfall preferences do not share keys with the general
 * SDK preferences.
 */
private val Context.waterfallDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "xmediator_waterfall_datastore"
)

@JvmName("xMediatorDataStoreOf")
internal fun Context.getXMediatorDataStore() = xMediatorDataStore

/**
 * Exposes the waterfall store the same way and is renamed for the same reason as the function
 * above.
 */
@JvmName("waterfallDataStoreOf")
internal fun Context.getWaterfallDataStore() = waterfallDataStore
