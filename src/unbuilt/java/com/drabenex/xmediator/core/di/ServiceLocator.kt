/*
 * Builds and holds the SDK's shared object graph in one Kotlin `object`. `initialize` stores the
 * application, app key and client version and builds the OkHttp client. Nearly every other
 * dependency is a `by lazy` property that is created on first read and then reused, so the graph
 * resolves on demand in whatever order callers touch it. Many properties call `requireContext()`
 * or read `appKey` or `okHttpClient`, and these throw if `initialize` has not run. Several
 * properties choose a real or no-op implementation from `XMediatorToggles` and `isInitialized()`
 * at first read, and that choice stays fixed. The factory functions at the end build fresh
 * per-placement objects from the shared singletons.
 */
package com.drabenex.xmediator.core.di

import android.app.Application
import android.os.Build
import com.drabenex.xmediator.consent.ConsentProvider
import com.drabenex.xmediator.consent.ConsentResolver
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.domain.adprovider.AdProvider
import com.drabenex.xmediator.core.domain.adprovider.AdProviderFactory
import com.drabenex.xmediator.core.domain.adprovider.AdProviderRegistry
import com.drabenex.xmediator.core.domain.adprovider.CachedAdProvider
import com.drabenex.xmediator.core.domain.adprovider.ManualAdProvider
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdCacheService
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdLoaderFactory
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryFactory
import com.drabenex.xmediator.core.domain.adprovider.adrepository.AdRepositoryStore
import com.drabenex.xmediator.core.domain.adprovider.adrepository.CachePolicy
import com.drabenex.xmediator.core.domain.adprovider.adrepository.CacheSettings
import com.drabenex.xmediator.core.domain.adprovider.adrepository.CachedWaterfallRequester
import com.drabenex.xmediator.core.domain.adprovider.adrepository.InMemoryRequestMetadataRepository
import com.drabenex.xmediator.core.domain.adprovider.adrepository.SaveAdInstance
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.toAdType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.utils.DefaultAdRepositoryUtils
import com.drabenex.xmediator.core.domain.adprovider.manual.ManualAdLoaderFactory
import com.drabenex.xmediator.core.domain.adprovider.manual.ManualWaterfallRequester
import com.drabenex.xmediator.core.domain.adprovider.waterfall.CachedWaterfallLoader
import com.drabenex.xmediator.core.domain.adprovider.waterfall.ManualWaterfall
import com.drabenex.xmediator.core.domain.adquality.infrastructure.service.AdQualityService
import com.drabenex.xmediator.core.domain.banner.TimeSource
import com.drabenex.xmediator.core.domain.cache.CacheRegistry
import com.drabenex.xmediator.core.domain.cache.CacheStorage
import com.drabenex.xmediator.core.domain.capping.domain.initializer.CappingInitializer
import com.drabenex.xmediator.core.domain.capping.infrastructure.CappingChecker
import com.drabenex.xmediator.core.domain.capping.infrastructure.CappingCounter
import com.drabenex.xmediator.core.domain.capping.infrastructure.CappingDtoDeserializer
import com.drabenex.xmediator.core.domain.capping.infrastructure.CappingInfrastructure
import com.drabenex.xmediator.core.domain.capping.infrastructure.engine.DefaultCappingEngine
import com.drabenex.xmediator.core.domain.capping.infrastructure.engine.FullscreenCappingState
import com.drabenex.xmediator.core.domain.capping.infrastructure.engine.NoopCappingEngine
import com.drabenex.xmediator.core.domain.capping.infrastructure.initializer.CappingInfrastructureInitializer
import com.drabenex.xmediator.core.domain.capping.infrastructure.initializer.NoCappingInitializer
import com.drabenex.xmediator.core.domain.capping.infrastructure.metrics.CappingMetricsCollector
import com.drabenex.xmediator.core.domain.capping.infrastructure.metrics.CappingMetricsProvider
import com.drabenex.xmediator.core.domain.capping.infrastructure.metrics.ImpressionsCappingMetrics
import com.drabenex.xmediator.core.domain.capping.infrastructure.metrics.PurchasesCappingMetrics
import com.drabenex.xmediator.core.domain.capping.infrastructure.metrics.SessionCappingMetrics
import com.drabenex.xmediator.core.domain.capping.infrastructure.metrics.UserPropertiesCappingMetrics
import com.drabenex.xmediator.core.domain.capping.infrastructure.repository.CappingRepository
import com.drabenex.xmediator.core.domain.cmp.ConsentManager
import com.drabenex.xmediator.core.domain.consent.CmpEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.DefaultConsentRepository
import com.drabenex.xmediator.core.domain.core.AppConfiguration
import com.drabenex.xmediator.core.domain.core.MonotonicTimeProvider
import com.drabenex.xmediator.core.domain.core.SystemTimeProvider
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.fullscreen.FullscreenAd
import com.drabenex.xmediator.core.domain.initialization.InMemoryInitializationStateRepository
import com.drabenex.xmediator.core.domain.initialization.InitializationService
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationState
import com.drabenex.xmediator.core.domain.initialization.session.DefaultSessionProvider
import com.drabenex.xmediator.core.domain.initialization.settings.ApiSettingsRepository
import com.drabenex.xmediator.core.domain.initialization.settings.ConfigRepository
import com.drabenex.xmediator.core.domain.initialization.settings.DefaultConfigRepository
import com.drabenex.xmediator.core.domain.initialization.settings.SettingsApi
import com.drabenex.xmediator.core.domain.initialization.utils.initialization
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkFactory
import com.drabenex.xmediator.core.domain.mediation.MediationProvider
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.ServerBidderAdapterFactory
import com.drabenex.xmediator.core.domain.segmentation.impressions.DatabaseImpressionsTracker
import com.drabenex.xmediator.core.domain.segmentation.impressions.ImpressionsTracker
import com.drabenex.xmediator.core.domain.segmentation.impressions.NoopImpressionsTracker
import com.drabenex.xmediator.core.domain.segmentation.impressions.repository.room.RoomImpressionsRepository
import com.drabenex.xmediator.core.domain.segmentation.purchases.DefaultPurchasesSegmentation
import com.drabenex.xmediator.core.domain.segmentation.purchases.NoopPurchasesSegmentation
import com.drabenex.xmediator.core.domain.segmentation.purchases.PurchaseRequestFactory
import com.drabenex.xmediator.core.domain.segmentation.purchases.PurchasesRepository
import com.drabenex.xmediator.core.domain.segmentation.purchases.PurchasesSegmentation
import com.drabenex.xmediator.core.domain.segmentation.purchases.repository.api.PurchasesApi
import com.drabenex.xmediator.core.domain.segmentation.purchases.repository.api.PurchasesApiRepository
import com.drabenex.xmediator.core.domain.segmentation.purchases.repository.room.RoomPurchasesRepository
import com.drabenex.xmediator.core.domain.segmentation.session.DefaultSessionTracker
import com.drabenex.xmediator.core.domain.segmentation.session.NoopSessionTracker
import com.drabenex.xmediator.core.domain.segmentation.session.SessionTracker
import com.drabenex.xmediator.core.domain.segmentation.stats.BehavioralStats
import com.drabenex.xmediator.core.domain.segmentation.stats.DefaultBehavioralStats
import com.drabenex.xmediator.core.domain.segmentation.stats.NoopBehavioralStats
import com.drabenex.xmediator.core.domain.segmentation.stats.repository.datastore.DataStoreBehavioralStatsRepository
import com.drabenex.xmediator.core.domain.segmentation.stats.repository.room.RoomSessionStatsRepository
import com.drabenex.xmediator.core.domain.segmentation.stats.repository.room.SessionStatsDatabase
import com.drabenex.xmediator.core.domain.segmentation.stats.util.StatsTaskRunner
import com.drabenex.xmediator.core.domain.stats.StatsService
import com.drabenex.xmediator.core.domain.tracking.AdLifecycleTracker
import com.drabenex.xmediator.core.domain.tracking.CachedAdsInfoProvider
import com.drabenex.xmediator.core.domain.tracking.PlacementEventTracker
import com.drabenex.xmediator.core.domain.tracking.SessionRepository
import com.drabenex.xmediator.core.domain.tracking.TrackingService
import com.drabenex.xmediator.core.domain.tracking.adopportunity.AdOpportunityCachePolicy
import com.drabenex.xmediator.core.domain.tracking.adopportunity.AdOpportunityContext
import com.drabenex.xmediator.core.domain.tracking.adopportunity.AdOpportunityTracker
import com.drabenex.xmediator.core.domain.tracking.adopportunity.DefaultAdOpportunityTracker
import com.drabenex.xmediator.core.domain.tracking.adopportunity.NoopAdOpportunityTracker
import com.drabenex.xmediator.core.domain.tracking.appevent.AppEventTracker
import com.drabenex.xmediator.core.domain.tracking.appevent.DefaultAppEventTracker
import com.drabenex.xmediator.core.domain.tracking.appevent.NoopAppEventTracker
import com.drabenex.xmediator.core.domain.tracking.batch.AdTypeStatsEnricher
import com.drabenex.xmediator.core.domain.tracking.batch.BatchEventsRepository
import com.drabenex.xmediator.core.domain.tracking.batch.BatchEventsTracker
import com.drabenex.xmediator.core.domain.tracking.batch.BatchMetadataFactory
import com.drabenex.xmediator.core.domain.tracking.batch.DefaultBatchEventsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesRepository
import com.drabenex.xmediator.core.domain.waterfall.InternalLoadResultFactory
import com.drabenex.xmediator.core.domain.waterfall.WaterfallSettings
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallInstanceLoader
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.PrebidAction
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.InMemoryInstanceCacheRepository
import com.drabenex.xmediator.core.domain.waterfall.instancecaching.InstanceCachingEngine
import com.drabenex.xmediator.core.infrastructure.api.BatchEventsApi
import com.drabenex.xmediator.core.infrastructure.api.ConfiguredWaterfallApi
import com.drabenex.xmediator.core.infrastructure.api.InitializationApi
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.api.cache.ApiResponseCache
import com.drabenex.xmediator.core.infrastructure.api.cache.CachingWaterfallApi
import com.drabenex.xmediator.core.infrastructure.api.interceptors.CommonInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.DeviceSizeInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.DynamicInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.HeadersInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.HostReplacementInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchDataStore
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitchResolver
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.HostSwitcher
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.NoopHostSwitchInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.PingApi
import com.drabenex.xmediator.core.infrastructure.api.interceptors.hostswitch.PingRepository
import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreInitializationResponseStore
import com.drabenex.xmediator.core.infrastructure.datastore.DataStoreWaterfallRequestStore
import com.drabenex.xmediator.core.infrastructure.dto.CappingDto
import com.drabenex.xmediator.core.infrastructure.dto.InitializationResponseDto
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallItemDto
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallItemDtoDeserializer
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrTracker
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.action.SaveAnr
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.infrastructure.ApplicationExitRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorContextProvider
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorTrackingCommon
import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.ErrorTrackingRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashTracker
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.CrashRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.service.ErrorTrackingService
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorTrackingApi
import com.drabenex.xmediator.core.infrastructure.errortracking.init.domain.ErrorTrackingInit
import com.drabenex.xmediator.core.infrastructure.errortracking.nativecrash.infrastructure.NativeCrashRepository
import com.drabenex.xmediator.core.infrastructure.providers.AdapterClassProvider
import com.drabenex.xmediator.core.infrastructure.providers.DataStoreTrackingPreferences
import com.drabenex.xmediator.core.infrastructure.providers.DataStoreUserIdProvider
import com.drabenex.xmediator.core.infrastructure.providers.DefaultAppStateProvider
import com.drabenex.xmediator.core.infrastructure.providers.DefaultConsentStatusProvider
import com.drabenex.xmediator.core.infrastructure.providers.DefaultDeviceContextProvider
import com.drabenex.xmediator.core.infrastructure.providers.IdGenerator
import com.drabenex.xmediator.core.infrastructure.providers.ReflectionHelper
import com.drabenex.xmediator.core.infrastructure.repositories.ApiWaterfallRepository
import com.drabenex.xmediator.core.infrastructure.repositories.BatchEventsRemoteSource
import com.drabenex.xmediator.core.infrastructure.repositories.Configuration
import com.drabenex.xmediator.core.infrastructure.repositories.DataStoreWaterfallConfigSource
import com.drabenex.xmediator.core.infrastructure.repositories.DefaultPackageInfoRepository
import com.drabenex.xmediator.core.infrastructure.repositories.InitializationRepository
import com.drabenex.xmediator.core.infrastructure.repositories.LoadedAdsRepository
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallConfigRepository
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallResponseMapper
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.Stopwatch
import com.drabenex.xmediator.core.utils.Utilities
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.service.LoggersFactory
import com.drabenex.xmediator.core.utils.short
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.EventPayloadFactory
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.domain.action.SaveViewerEvent
import com.weldedor.android.xmediator.core.debuggingsuite.eventviewer.infrastructure.repository.InMemoryEventViewerRepository
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.domain.action.GetSelectedNetwork
import com.weldedor.android.xmediator.core.debuggingsuite.inapp.infrastructure.DataStoreSelectedNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.abtests.domain.ABTestService
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.abtests.infrastructure.HybridABTestRepository
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.report.infrastructure.InMemoryNetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.report.infrastructure.InMemoryPlacementRepository
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.testmode.creative.TestModeWaterfallRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.MediationService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.NetworkStatusService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuiteRepositoryDefault
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.InMemoryImagesRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.InMemoryMediationRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OkHttpImageDownloader
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OneShakeDetector
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.PackageManagerServiceDefault
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.api.DebuggingSuiteInitApi
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.CacheNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.MetaViaAdMobNetworkStatusProvider
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.ReflectionAdapterStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.networkstatus.ReflectionNetworkStatusMapperService
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.domain.TestingToolsService
import com.weldedor.android.xmediator.core.debuggingsuite.testingtools.infrastructure.DefaultTestingToolsRepository
import com.weldedor.android.xmediator.core.debuggingsuite.x3m.report.infrastructure.X3MInMemoryNetworkRepository
import com.weldedor.android.xmediator.core.domain.context.ToggleableActivityProvider
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A Kotlin `object`, so there is one instance per class loader and every caller shares the
 * properties below. The `by lazy` delegates use Kotlin's default synchronized mode, so concurrent
 * first reads still build a single instance. An exception thrown inside an initializer leaves the
 * property unset, and the next read runs the initializer again.
 */
@Suppress("kotlin:S6518")
object ServiceLocator {
    val initialized = AtomicBoolean(false)
    /**
     * Stays null until `initialize` runs. `requireContext()` turns a null here into an
     * `IllegalStateException` with a setup hint.
     */
    var application: Application? = null
    /**
     * Reading this before `initialize` throws `UninitializedPropertyAccessException`. `coreConfig`
     * and the `HeadersInterceptor` built in `retrofitWithInterceptors` read it, and
     * `isInitialized()` tests it.
     */
    lateinit var appKey: String
    /**
     * May stay null if `InitSettings` carries none. It is copied into `coreConfig` when that
     * property is first read, so later changes here are not seen there.
     */
    var clientVersion: String? = null
    /**
     * Built by `initialize`. `settingsApi`, `retrofitWithInterceptors` and `retrofit` all hand
     * this client to Retrofit, so reading any of them earlier throws.
     */
    lateinit var okHttpClient: OkHttpClient
    /**
     * Nothing in this object assigns it. It must be set from outside before `createPrebidAction`
     * runs, or that call throws `UninitializedPropertyAccessException`.
     */
    lateinit var activityProvider: ToggleableActivityProvider

    /**
     * True as soon as `initialize` has assigned `appKey`. It says nothing about the state reported
     * by `isInitializedState()`. The lazy gates for `purchasesSegmentation`,
     * `adOpportunityTracker` and `appEventTracker` read it at their first access.
     */
    fun isInitialized(): Boolean = this::appKey.isInitialized

    /**
     * Reads the in-memory state repository, creating it on the first call. It is true only for
     * `InitializationState.INITIALIZED`, and each call writes a debug log line under the
     * initialization category.
     */
    fun isInitializedState(): Boolean {
        val initialized = initializationStateRepository.getState() == InitializationState.INITIALIZED
        XMediatorLogger.debug(Category.initialization) { "isInitialized: $initialized" }
        return initialized
    }

    /**
     * Initializes the X-Mediator SDK dependencies.
     */
    fun initialize(application: Application, appKey: String, initSettings: InitSettings) {
        // The application and key are stored first because lazy properties read later depend on
        // them. Calling `initialize` again overwrites these fields, but lazies that have already
        // been built keep the values they captured.
        ServiceLocator.application = application
        ServiceLocator.appKey = appKey
        clientVersion = initSettings.clientVersion
        // `CommonInterceptor` is registered here, before `retrofitWithInterceptors` adds its four.
        // Each call to `initialize` registers it again.
        DynamicInterceptor.add(CommonInterceptor)
        // The only application interceptor is `DynamicInterceptor`. The cookie jar is backed by
        // `cookieManager`, so cookies stored from responses go out again on every request through
        // this client. Building the client also forces `cookieManager` to be created. A second
        // `initialize` replaces the field, but Retrofit instances that already exist keep the
        // older client.
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(DynamicInterceptor)
            .cookieJar(JavaNetCookieJar(cookieManager))
            .build()
    }

    /**
     * Gives lazy properties the `Application` as their Android context. It fails fast with a
     * message instead of passing null into constructors.
     */
    fun requireContext(): Application =
        application ?: error(
            "Application should not be null. Make sure to call XMediator.initialize() before requesting any ads.",
        )

    /**
     * Computed once on first read, and that read needs `initialize` to have run. It is used as the
     * lookup key for `appVersion` and in `coreConfig`.
     */
    val packageName: String by lazy { requireContext().packageName }

    /**
     * Provides version name of the application
     */
    val appVersion: String by lazy {
        // Defaults to an empty string. The value stays empty when the package lookup throws or
        // when `versionName` is null.
        var versionName = ""
        try {
            // Flags 0 requests no extra package data. `getPackageInfo` throws
            // `NameNotFoundException` when the package is not found, and the empty catch below
            // absorbs it.
            requireContext().packageManager.getPackageInfo(packageName, 0).versionName?.let {
                versionName = it
            }
        } catch (_: Exception) {
        }
        // The result is cached by `lazy`, so a failed lookup also yields "" for the rest of the
        // process.
        versionName
    }

    /**
     * One cookie store shared by the OkHttp cookie jar and the `HeadersInterceptor`, so both see
     * the same cookies.
     */
    val cookieManager: CookieManager by lazy {
        // `ACCEPT_ALL` stores cookies from every origin, not only the origin of the response.
        CookieManager().also { cookieManager ->
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        }
    }

    /**
     * Empties the shared store used by the cookie jar. It returns true only when the store
     * changed, so it returns false when the store was already empty.
     */
    fun clearCookies(): Boolean {
        return cookieManager.cookieStore.removeAll()
    }

    /**
     * The properties from here to `configRepository` are eager. They are built when the object is
     * first touched and need no application context.
     */
    val reflectionHelper = ReflectionHelper()
    val cacheRegistry = CacheRegistry(CacheStorage())
    val mediationProvider = MediationProvider()
    /**
     * Receives `mediationProvider`, which is also handed to `DefaultAppEventTracker` and
     * `WaterfallInstanceLoader`, so all of them share one provider.
     */
    val userPropertiesRepository = UserPropertiesRepository(mediationProvider)
    val mediationRepository = InMemoryMediationRepository()
    /**
     * A `var`, so it can be replaced. `initializationRepository` captures whatever value is here
     * when it is first read, and a later replacement does not reach it.
     */
    var configRepository: ConfigRepository = DefaultConfigRepository()

    val utilities by lazy { Utilities() }

    /**
     * Evaluated on every read, so the toggle is checked again each time. Objects that received a
     * provider at construction keep that one. For example,
     * `cachingMediationNetworkWrapperProvider`, built while `isLatencyFixDisabled` is false, keeps
     * the monotonic provider even if the toggle flips later.
     */
    val timeProvider: TimeProvider
        get() = if (XMediatorToggles.isLatencyFixDisabled) systemTimeProvider else monotonicTimeProvider

    /**
     * Wall-clock provider. Crash, error, session and capping code use it directly, whatever the
     * toggle says.
     */
    val systemTimeProvider by lazy { SystemTimeProvider() }
    val monotonicTimeProvider by lazy { MonotonicTimeProvider() }

    /**
     * `CoroutineScope()` adds a plain `Job` when the context has none. A child that fails with an
     * exception therefore cancels this scope and all its other children, unlike the
     * `SupervisorJob` scopes further down. It uses a new `Utilities` rather than the shared
     * `utilities`.
     */
    val coroutineScope by lazy {
        CoroutineScope(Utilities().mainDispatcher)
    }

    /**
     * A snapshot taken at first read. Reading it forces `appKey`, `packageName`, `appVersion` and
     * the adapter version scan of `reflectionHelper`, and it throws if `initialize` has not run.
     */
    val coreConfig by lazy {
        AppConfiguration(appKey, packageName, appVersion, clientVersion, reflectionHelper.collectVersions())
    }

    /**
     * Uses its own default `OkHttpClient`. That client has no `DynamicInterceptor` and no cookie
     * jar, so image downloads skip the headers and cookies of the API client.
     */
    val imageDownloader by lazy {
        OkHttpImageDownloader(OkHttpClient(), InMemoryImagesRepository)
    }

    // Consent
    val cmpConsentManager by lazy { ConsentManager(baseConsentRepository) }
    /**
     * The base consent store. `cmpConsentManager` writes through this instance directly, while the
     * rest of the SDK reads the enriched wrapper below.
     */
    val baseConsentRepository by lazy { DefaultConsentRepository(0) }
    val consentResolver by lazy { ConsentResolver(requireContext()) }
    /**
     * Wraps the base repository together with the resolver. `consentProvider`,
     * `consentStatusProvider`, `batchEventsTracker`, the mediation factory and `PrebidAction` all
     * read this one instance, so they share its view of consent.
     */
    val consentRepository by lazy { CmpEnrichedConsentRepository(baseConsentRepository, consentResolver) }
    val consentProvider by lazy { ConsentProvider(consentResolver, consentRepository) }
    val consentStatusProvider by lazy { DefaultConsentStatusProvider(consentRepository) }

    // Settings
    val settingsRepository by lazy { ApiSettingsRepository(settingsApi) }
    /**
     * Uses the default Gson converter, without the custom type adapters of
     * `retrofitWithInterceptors`, and registers no extra interceptors. The base URL is read from
     * `HostSupplier` once, when this property is first built.
     */
    val settingsApi: SettingsApi by lazy {
        Retrofit
            .Builder()
            .baseUrl(HostSupplier.getHost())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
            .create(SettingsApi::class.java)
    }

    /**
     * Stored in the app's DataStore. `SaveViewerEvent` reads it when event trackers are created.
     */
    val trackingPreferences by lazy { DataStoreTrackingPreferences(requireContext().dataStore) }
    val selectedNetworkRepository by lazy {
        DataStoreSelectedNetworkRepository(requireContext().dataStore)
    }
    /**
     * Declared before `initializationService` but needs it. This is fine because both are lazy and
     * resolve at first read, not in declaration order.
     */
    val statsService by lazy { StatsService(initializationService) }
    val initializationService by lazy {
        InitializationService(DefaultSessionProvider(IdGenerator()), utilities)
    }
    /**
     * Kept in memory only, so the state starts over whenever the process restarts.
     */
    val initializationStateRepository by lazy { InMemoryInitializationStateRepository() }

    /**
     * Reads `Configuration.tracking.batchEventsConfig` once, at construction. The first read also
     * builds `batchEventsApi`, which builds `retrofitWithInterceptors` and registers its
     * interceptors, and it also forces the `behavioralStats` toggle choice.
     */
    val batchEventsRepository: BatchEventsRepository by lazy {
        DefaultBatchEventsRepository(
            Configuration.tracking.batchEventsConfig,
            BatchEventsRemoteSource(batchEventsApi),
            BatchMetadataFactory(coreConfig),
            utilities,
            behavioralStats,
        )
    }

    /**
     * Gets a fresh `IdGenerator`. The cached-ads view comes from `adCacheService`, the same
     * instance the ad repositories write to.
     */
    val batchEventsTracker by lazy {
        BatchEventsTracker(
            IdGenerator(),
            userPropertiesRepository,
            consentRepository,
            CachedAdsInfoProvider(adCacheService),
            sessionRepository,
            deviceContextProvider,
            coreConfig,
        )
    }

    // ErrorTracking
    val crashRepository by lazy { CrashRepository(requireContext(), systemTimeProvider) }
    /**
     * Receives `errorTrackingService`, the same instance used by `SaveCrash`, `SaveAnr` and
     * `errorTrackingInit`.
     */
    val nativeCrashRepository by lazy {
        NativeCrashRepository(requireContext(), requireContext().dataStore, errorTrackingService)
    }
    val appExitRepository by lazy {
        // Null on API levels below 30. `DefaultAppStateProvider` receives this nullable value and
        // has to handle the null case.
        if (Build.VERSION.SDK_INT >= 30) ApplicationExitRepository(requireContext()) else null
    }
    val errorTrackingRepository by lazy { ErrorTrackingRepository() }
    val errorTrackingCommon by lazy { ErrorTrackingCommon(errorTrackingRepository) }
    val errorContextProvider by lazy { ErrorContextProvider(deviceContextProvider) }
    /**
     * Always gets the wall-clock provider, so error timestamps do not follow the latency toggle.
     */
    val errorTrackingService by lazy { ErrorTrackingService(systemTimeProvider) }
    val crashTracker by lazy {
        // Crash and ANR tracking share both `errorTrackingCommon` and the pair
        // `errorTrackingService` plus `crashRepository`, through separate save actions.
        CrashTracker(SaveCrash(errorTrackingService, crashRepository), errorTrackingCommon)
    }
    val anrTracker by lazy {
        AnrTracker(requireContext(), errorTrackingCommon, SaveAnr(errorTrackingService, crashRepository))
    }
    val errorTrackingInit by lazy { ErrorTrackingInit(errorTrackingService, crashRepository) }
    /**
     * Built on `retrofitWithInterceptors`, so its first read also registers that instance's
     * interceptors.
     */
    val errorTrackingApi by lazy { retrofitWithInterceptors.create(ErrorTrackingApi::class.java) }

    val waterfallConfigRepository by lazy {
        // Persists waterfall configuration in the app DataStore with a plain `Gson` instance.
        // `WaterfallInstanceLoader` reads it in `createCachedWaterfallLoader`.
        WaterfallConfigRepository(DataStoreWaterfallConfigSource(requireContext().dataStore, Gson()))
    }
    /**
     * One instance shared by `adRepositoryStore` and by every `FullscreenAd` that
     * `createFullscreenAd` builds.
     */
    val loadedAdsRepository by lazy { LoadedAdsRepository() }

    val cachingMediationNetworkWrapperProvider by lazy {
        // The factory captures `timeProvider` when this property is first read, so the latency
        // toggle is fixed for it at that moment.
        CachingMediationNetworkWrapperProvider(
            AdapterClassProvider(),
            MediationNetworkFactory(utilities, statsService, consentRepository, timeProvider, userPropertiesRepository),
        )
    }

    // Host switching
    val hostSwitchDataStore by lazy { HostSwitchDataStore(requireContext().dataStore) }
    /**
     * The toggle is read once. The implementation chosen then stays for the process and is
     * registered with `DynamicInterceptor` by `retrofitWithInterceptors`.
     */
    val hostSwitchInterceptor: Interceptor by lazy {
        if (XMediatorToggles.hostSwitchingEnabled) {
            HostSwitchInterceptor(
                HostSwitcher(
                    HostSwitchResolver(hostSwitchDataStore),
                    PingRepository(pingApi),
                    utilities,
                ),
            )
        } else {
            NoopHostSwitchInterceptor()
        }
    }

    val retrofitWithInterceptors: Retrofit by lazy {
        // A plain `Gson` is handed to `CappingDtoDeserializer` to do nested parsing. The builder
        // then registers custom adapters so that `CappingDto` and `WaterfallItemDto` responses go
        // through them.
        val gson = Gson()
            .let { gson ->
                GsonBuilder()
                    .registerTypeAdapter(
                        CappingDto::class.java,
                        CappingDtoDeserializer(gson),
                    ).registerTypeAdapter(
                        WaterfallItemDto::class.java,
                        WaterfallItemDtoDeserializer(),
                    )
                    .create()
            }
        // This block runs once, so each of these interceptors is registered once, after
        // `CommonInterceptor`. The order is host switching, device size, host replacement and then
        // headers. Building the headers interceptor reads `appKey`, `userIdProvider` and
        // `deviceContextProvider`, so the first read of this property needs `initialize` to have
        // run.
        DynamicInterceptor.add(hostSwitchInterceptor)
        DynamicInterceptor.add(DeviceSizeInterceptor())
        DynamicInterceptor.add(HostReplacementInterceptor(0))
        DynamicInterceptor.add(
            HeadersInterceptor(
                appKey,
                userIdProvider,
                userPropertiesRepository,
                deviceContextProvider,
                cookieManager,
            ),
        )
        // Shares `okHttpClient`, cookie jar included, with the other Retrofit instances. Only the
        // converter differs: this one carries the custom type adapters.
        Retrofit
            .Builder()
            .baseUrl(HostSupplier.getHost())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
            .build()
    }

    /**
     * Default Gson converter and no interceptor registration of its own. Only `pingApi` is built
     * from it.
     */
    val retrofit: Retrofit by lazy {
        Retrofit
            .Builder()
            .baseUrl(HostSupplier.getHost())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
    }

    /**
     * Each service interface is created once on first read. Apart from `pingApi`, they all come
     * from `retrofitWithInterceptors`, so whichever is read first triggers the interceptor
     * registration.
     */
    val initializationApi by lazy { retrofitWithInterceptors.create(InitializationApi::class.java) }
    val waterfallApi by lazy { retrofitWithInterceptors.create(WaterfallApi::class.java) }
    val batchEventsApi by lazy { retrofitWithInterceptors.create(BatchEventsApi::class.java) }
    val pingApi by lazy { retrofit.create(PingApi::class.java) }
    val debuggingSuiteInitApi by lazy { retrofitWithInterceptors.create(DebuggingSuiteInitApi::class.java) }

    /**
     * Keeps the user id in the app DataStore. The same provider feeds the headers interceptor and
     * `deviceContextProvider`.
     */
    val userIdProvider by lazy { DataStoreUserIdProvider(requireContext().dataStore) }
    val packageInfoRepository by lazy { DefaultPackageInfoRepository() }
    val initializationRepository by lazy {
        // Captures the `configRepository` instance present at first read.
        InitializationRepository(initializationApi, packageInfoRepository, configRepository)
    }
    val waterfallRequestStore by lazy {
        // Uses `settingsDataStore`, a different store from the `dataStore` used by most other
        // properties here.
        DataStoreWaterfallRequestStore(requireContext().settingsDataStore, packageInfoRepository)
    }
    val initializationResponseStore by lazy {
        DataStoreInitializationResponseStore(requireContext().dataStore)
    }
    val storedInitializationResponse by lazy {
        // Read and cast once. A response stored later in the process is not seen here. If the
        // store returns null the result is null, and any other type fails the cast with
        // `ClassCastException`.
        initializationResponseStore.getStoredResponse() as InitializationResponseDto?
    }

    val waterfallSettings by lazy { WaterfallSettings(0) }
    /**
     * One cache instance that every `CachingWaterfallApi` below receives in two argument
     * positions.
     */
    val apiResponseCache by lazy { ApiResponseCache(0) }

    val waterfallRepository by lazy {
        // The default path: requests go straight through `waterfallApi`, wrapped by the response
        // cache.
        ApiWaterfallRepository(
            CachingWaterfallApi(waterfallApi, apiResponseCache, apiResponseCache, initializationService),
            WaterfallResponseMapper(),
        )
    }

    /**
     * Null when no initialization response was stored at first read. Otherwise requests go through
     * `ConfiguredWaterfallApi`, which is given the stored response and the request store, and the
     * result is wrapped in the same cache as `waterfallRepository`.
     */
    val preloadedWaterfallRepository: ApiWaterfallRepository? by lazy {
        val initializationResponse = storedInitializationResponse
        if (initializationResponse != null) {
            ApiWaterfallRepository(
                CachingWaterfallApi(
                    ConfiguredWaterfallApi(
                        waterfallApi,
                        waterfallRequestStore,
                        utilities,
                        initializationResponse,
                        WaterfallResponseMapper(),
                    ),
                    apiResponseCache,
                    apiResponseCache,
                    initializationService,
                ),
                WaterfallResponseMapper(),
            )
        } else {
            null
        }
    }

    val adCacheService by lazy { AdCacheService() }
    val instanceCacheRepository by lazy { InMemoryInstanceCacheRepository() }
    val instanceCachingEngine by lazy { InstanceCachingEngine(instanceCacheRepository) }
    val testModeWaterfallRepository by lazy { TestModeWaterfallRepository() }

    /**
     * The repository is chosen at first read. With the circuit-breaker toggle on and a stored
     * response present, the preloaded repository is used. If either condition is false,
     * `waterfallRepository` is used. The `!!` depends on `preloadedWaterfallRepository` having
     * found a stored response at its own first read.
     */
    val cachedWaterfallRequester by lazy {
        val selectedWaterfallRepository =
            if (XMediatorToggles.isCircuitBreakerEnabled && initializationResponseStore.hasStoredResponse()) {
                preloadedWaterfallRepository!!
            } else {
                waterfallRepository
            }
        // Shares `adCacheService`, `instanceCacheRepository`, `behavioralStats` and
        // `abTestService` with `manualWaterfallRequester`. It captures `timeProvider` at creation.
        CachedWaterfallRequester(
            selectedWaterfallRepository,
            testModeWaterfallRepository,
            utilities,
            timeProvider,
            statsService,
            coreConfig,
            deviceContextProvider,
            userPropertiesRepository,
            appStateProvider,
            consentRepository,
            sessionRepository,
            adCacheService,
            instanceCacheRepository,
            behavioralStats,
            abTestService,
        )
    }

    /**
     * Runs the same repository selection as `cachedWaterfallRequester`, but independently at its
     * own first read, so the two can differ if the toggle or the stored response changed between
     * those reads.
     */
    val manualWaterfallRequester by lazy {
        val selectedWaterfallRepository =
            if (XMediatorToggles.isCircuitBreakerEnabled && initializationResponseStore.hasStoredResponse()) {
                preloadedWaterfallRepository!!
            } else {
                waterfallRepository
            }
        ManualWaterfallRequester(
            selectedWaterfallRepository,
            testModeWaterfallRepository,
            utilities,
            timeProvider,
            statsService,
            coreConfig,
            deviceContextProvider,
            userPropertiesRepository,
            appStateProvider,
            consentRepository,
            sessionRepository,
            adCacheService,
            instanceCacheRepository,
            behavioralStats,
            abTestService,
        )
    }

    val manualAdLoaderFactory by lazy {
        // Loaders for placements without caching. It is built on `manualWaterfallRequester`.
        ManualAdLoaderFactory(requireContext(), manualWaterfallRequester, waterfallSettings, utilities)
    }
    val adLoaderFactory by lazy {
        // Loaders for cached placements. It is built on `cachedWaterfallRequester`, and
        // `adRepositoryFactory` wraps it below.
        AdLoaderFactory(requireContext(), cachedWaterfallRequester, waterfallSettings, utilities)
    }
    val adRepositoryFactory by lazy { AdRepositoryFactory(utilities, adCacheService, adLoaderFactory) }
    val requestMetadataRepository by lazy { InMemoryRequestMetadataRepository() }
    /**
     * Holds the per-type ad repositories. `createFullscreenAd` asks it for one keyed by
     * `AdCacheType`, and it records request metadata in the same repository that
     * `adOpportunityTracker` reads.
     */
    val adRepositoryStore by lazy {
        AdRepositoryStore(
            utilities,
            adCacheService,
            adRepositoryFactory,
            requestMetadataRepository,
            loadedAdsRepository,
        )
    }
    /**
     * Bundles the cached store and the manual loader factory. `createFullscreenAd` reads its
     * fields to choose and build the ad provider.
     */
    val adProviderFactory by lazy { AdProviderFactory(adRepositoryStore, manualAdLoaderFactory, utilities) }
    val adRepositoryUtils by lazy { DefaultAdRepositoryUtils(requireContext()) }
    val adProviderRegistry by lazy { AdProviderRegistry() }

    /**
     * Combines the user id with the consent status. It is read by the headers interceptor, error
     * context, waterfall requesters and purchase requests.
     */
    val deviceContextProvider by lazy { DefaultDeviceContextProvider(userIdProvider, consentStatusProvider) }
    /**
     * Receives a possibly null `appExitRepository`, which is null below API 30.
     */
    val appStateProvider by lazy { DefaultAppStateProvider(statsService, appExitRepository) }

    /**
     * Uses wall-clock time and the app DataStore. It is shared by tracking, batching, purchases
     * and capping metrics.
     */
    val sessionRepository by lazy {
        SessionRepository(
            systemTimeProvider,
            requireContext().dataStore,
            initializationService,
            utilities,
        )
    }

    // Segmentation
    val sessionStatsDatabase by lazy { SessionStatsDatabase.getInstance(requireContext()) }
    /**
     * The DAOs for stats, purchases and impressions all come from the one `sessionStatsDatabase`
     * instance.
     */
    val sessionStatsRepository by lazy { RoomSessionStatsRepository(sessionStatsDatabase.statsDao()) }
    /**
     * Stored in the app DataStore through plain `Gson`. It is shared by `sessionTracker` and
     * `behavioralStats`.
     */
    val behavioralStatsRepository by lazy {
        DataStoreBehavioralStatsRepository(requireContext().dataStore, Gson())
    }
    val roomPurchasesRepository by lazy { RoomPurchasesRepository(sessionStatsDatabase.purchasesDao()) }
    val roomImpressionsRepository by lazy { RoomImpressionsRepository(sessionStatsDatabase.impressionsDao()) }

    val purchasesApiRepository by lazy {
        // Built on `retrofitWithInterceptors`, so purchase calls get the custom converter.
        PurchasesApiRepository(retrofitWithInterceptors.create(PurchasesApi::class.java))
    }

    val purchasesRepository by lazy {
        // Combines local Room storage with the API. The request factory gets the same config,
        // device, user-property, session and consent sources as the rest of the SDK.
        PurchasesRepository(
            roomPurchasesRepository,
            purchasesApiRepository,
            PurchaseRequestFactory(
                coreConfig,
                deviceContextProvider,
                userPropertiesRepository,
                sessionRepository,
                consentRepository,
            ),
        )
    }

    val purchasesSegmentation: PurchasesSegmentation by lazy {
        // Both conditions are checked once. If the first read happens before `initialize`,
        // `isInitialized()` is false, and the no-op stays for the rest of the process even after
        // initialization.
        if (XMediatorToggles.isPurchasesSegmentationEnabled && isInitialized()) {
            DefaultPurchasesSegmentation(
                roomPurchasesRepository,
                purchasesRepository,
                initializationService,
                IdGenerator(),
                SystemTimeProvider(),
            )
        } else {
            NoopPurchasesSegmentation()
        }
    }

    val impressionsTracker: ImpressionsTracker by lazy {
        if (XMediatorToggles.isImpressionDatabaseEventsEnabled) {
            // Gets its own `SystemTimeProvider` rather than the shared `systemTimeProvider`.
            DatabaseImpressionsTracker(
                roomImpressionsRepository,
                SystemTimeProvider(),
                initializationService,
            )
        } else {
            NoopImpressionsTracker()
        }
    }

    val sessionTracker: SessionTracker by lazy {
        if (XMediatorToggles.isSegmentationSessionStatsEnabled) {
            // A `SupervisorJob` keeps one failed child from cancelling the others. The tracker and
            // its `StatsTaskRunner` share this scope, so cancelling it stops both.
            val scope = CoroutineScope(SupervisorJob() + utilities.defaultDispatcher)
            DefaultSessionTracker(
                scope,
                TimeSource(),
                StatsTaskRunner(scope, utilities),
                initializationService,
                sessionStatsRepository,
                behavioralStatsRepository,
                utilities,
            )
        } else {
            NoopSessionTracker()
        }
    }

    val behavioralStats: BehavioralStats by lazy {
        // Reading this forces `sessionTracker` and `purchasesSegmentation`, so their toggle
        // choices are fixed at the same time.
        if (XMediatorToggles.isBehavioralStatsReportEnabled) {
            DefaultBehavioralStats(
                sessionTracker,
                purchasesSegmentation,
                behavioralStatsRepository,
                utilities,
                systemTimeProvider,
                initializationService,
            )
        } else {
            NoopBehavioralStats()
        }
    }

    // Capping
    val cappingRepository by lazy { CappingRepository }
    /**
     * Counts against wall-clock time and uses the `cappingRepository` singleton.
     */
    val cappingCounter by lazy { CappingCounter(systemTimeProvider, initializationService, cappingRepository) }
    val sessionCappingMetrics by lazy { SessionCappingMetrics(sessionTracker) }
    val impressionsCappingMetrics by lazy { ImpressionsCappingMetrics(impressionsTracker) }
    val purchasesCappingMetrics by lazy { PurchasesCappingMetrics(purchasesSegmentation) }
    val userPropertiesCappingMetrics by lazy {
        UserPropertiesCappingMetrics(userPropertiesRepository, sessionRepository)
    }
    /**
     * Gathers the four metric sources. Each source reads a tracker whose real or no-op form was
     * fixed by its own toggle.
     */
    val cappingMetricsCollector by lazy {
        CappingMetricsCollector(
            sessionCappingMetrics,
            impressionsCappingMetrics,
            purchasesCappingMetrics,
            userPropertiesCappingMetrics,
        )
    }
    val cappingMetricsProvider by lazy {
        // Combines the metrics with repository data and counts. It feeds both `cappingChecker` and
        // `cappingInfrastructure`.
        CappingMetricsProvider(cappingMetricsCollector, cappingRepository, cappingCounter)
    }
    val cappingChecker by lazy { CappingChecker(cappingMetricsProvider) }
    val cappingEngine by lazy { DefaultCappingEngine(cappingRepository, cappingChecker) }
    /**
     * One instance shared by every `FullscreenAd` from `createFullscreenAd`, so the fullscreen
     * capping state is common to all placements.
     */
    val fullscreenCappingState by lazy { FullscreenCappingState() }

    val cappingInfrastructure by lazy {
        // Two separate supervisor scopes: the infrastructure itself runs on the default dispatcher
        // and its `StatsTaskRunner` on the IO dispatcher.
        CappingInfrastructure(
            cappingMetricsProvider,
            CoroutineScope(utilities.defaultDispatcher + SupervisorJob()),
            TimeSource(),
            StatsTaskRunner(CoroutineScope(utilities.ioDispatcher + SupervisorJob()), utilities),
            utilities,
        )
    }

    val cappingInitializer: CappingInitializer by lazy {
        // The toggle is read once. When it is off, `cappingInfrastructure` is never built through
        // this path.
        if (XMediatorToggles.isCappingEnabled) {
            CappingInfrastructureInitializer(cappingInfrastructure, cappingRepository, impressionsTracker)
        } else {
            NoCappingInitializer()
        }
    }

    // Tracking
    val trackingService by lazy {
        // `CoroutineScope(SupervisorJob())` has no dispatcher, so coroutines it launches without
        // one run on `Dispatchers.Default`. Child failures do not cancel their siblings.
        TrackingService(
            sessionTracker,
            sessionRepository,
            CoroutineScope(SupervisorJob()),
            impressionsTracker,
        )
    }

    /**
     * Built with a fresh `CacheSettings`. The same policy goes to `adOpportunityTracker` and to
     * each `AdOpportunityContext` in `createFullscreenAd`.
     */
    val adOpportunityCachePolicy by lazy { AdOpportunityCachePolicy(CacheSettings()) }

    val adOpportunityTracker: AdOpportunityTracker by lazy {
        // Checked once at first read, like `purchasesSegmentation`, so a read before `initialize`
        // fixes the no-op. The capping toggle is read here too, and `NoopCappingEngine` is passed
        // when capping is off.
        if (XMediatorToggles.isAdOpportunityEventTrackerEnabled && isInitialized()) {
            DefaultAdOpportunityTracker(
                batchEventsTracker,
                batchEventsRepository,
                if (XMediatorToggles.isCappingEnabled) cappingEngine else NoopCappingEngine,
                adCacheService,
                adOpportunityCachePolicy,
                requestMetadataRepository,
            )
        } else {
            NoopAdOpportunityTracker()
        }
    }

    val appEventTracker: AppEventTracker by lazy {
        // Same one-time gate: the toggle and `isInitialized()` are read at first access and the
        // result is kept.
        if (XMediatorToggles.isAppEventTrackerEnabled && isInitialized()) {
            DefaultAppEventTracker(mediationProvider, batchEventsTracker, batchEventsRepository)
        } else {
            NoopAppEventTracker()
        }
    }

    val loggersFactory by lazy { LoggersFactory() }
    val adQualityService by lazy { AdQualityService() }

    // Debugging suite
    val eventViewerRepository by lazy { InMemoryEventViewerRepository() }
    /**
     * Receives `debuggingSuiteRepository`, so creating it builds that whole chain, including
     * `debuggingSuiteInitApi`.
     */
    val oneShakeDetector by lazy { OneShakeDetector(requireContext(), debuggingSuiteRepository) }
    val inMemoryNetworkRepository by lazy { InMemoryNetworkRepository() }
    val placementRepository by lazy { InMemoryPlacementRepository() }
    val x3mNetworkRepository by lazy { X3MInMemoryNetworkRepository() }
    val packageManagerService by lazy { PackageManagerServiceDefault() }
    val abTestRepository by lazy { HybridABTestRepository(requireContext().dataStore) }
    /**
     * Also read by both waterfall requesters, so their first reads create this repository over the
     * app DataStore.
     */
    val abTestService by lazy { ABTestService(abTestRepository, Utilities()) }

    val adapterStatusMapperService by lazy {
        ReflectionAdapterStatusMapperService(reflectionHelper, Utilities())
    }

    val networkStatusMapperService by lazy {
        // One `Utilities` instance shared by the reflection mapper, the single extra status
        // provider and the caching wrapper.
        val mapperUtilities = Utilities()
        CacheNetworkStatusMapperService(
            ReflectionNetworkStatusMapperService(reflectionHelper, mapperUtilities),
            listOf(MetaViaAdMobNetworkStatusProvider(mapperUtilities)),
            mapperUtilities,
        )
    }

    val mediationService by lazy {
        MediationService(mediationRepository, adapterStatusMapperService, Utilities())
    }

    val networkStatusService by lazy {
        NetworkStatusService(x3mNetworkRepository, networkStatusMapperService, Utilities())
    }

    val debuggingSuiteRepository by lazy {
        // Reading this builds `abTestService`, `mediationService` and `debuggingSuiteInitApi`, and
        // the last of these needs `retrofitWithInterceptors`.
        DebuggingSuiteRepositoryDefault(
            inMemoryNetworkRepository,
            x3mNetworkRepository,
            abTestService,
            mediationService,
            debuggingSuiteInitApi,
            userPropertiesRepository,
            utilities,
            packageManagerService,
            placementRepository,
        )
    }

    val getSelectedNetwork by lazy {
        // Combines the debugging repository, the stored selected network and network status.
        GetSelectedNetwork(debuggingSuiteRepository, selectedNetworkRepository, networkStatusService)
    }

    val testingToolsService by lazy {
        TestingToolsService(x3mNetworkRepository, DefaultTestingToolsRepository())
    }

    /**
     * Returns a new loader on each call and shares no per-call state. The caller supplies the time
     * provider used for measurement, which is separate from the shared `timeProvider`. `size` is
     * passed through to the instance loader.
     */
    fun createCachedWaterfallLoader(
        timeMeasurementTimeProvider: TimeProvider,
        uuid: String,
        adCacheType: AdCacheType,
        size: Banner.Size?,
        saveAdInstance: SaveAdInstance,
        internalLoadResultFactory: InternalLoadResultFactory,
    ): CachedWaterfallLoader {
        // The instance loader is tied to `uuid` and to the ad type derived from `adCacheType`. It
        // reads network wrappers, waterfall config and the mediation provider from the shared
        // singletons.
        val instanceLoader = WaterfallInstanceLoader(
            uuid,
            requireContext(),
            adCacheType.toAdType(),
            size,
            utilities,
            cachingMediationNetworkWrapperProvider,
            waterfallConfigRepository,
            mediationProvider,
        )
        // The policy gets a fresh `CacheSettings` on every call. The shared `cacheRegistry` and
        // the caller's `saveAdInstance` receive what the loader produces.
        return CachedWaterfallLoader(
            instanceLoader,
            cacheRegistry,
            timeMeasurementTimeProvider,
            CachePolicy(adCacheType, CacheSettings()),
            uuid,
            adCacheType,
            saveAdInstance,
            internalLoadResultFactory,
        )
    }

    /**
     * Builds one fullscreen ad. Each call gets a new id, logger, event tracker, provider and
     * lifecycle tracker, while `loadedAdsRepository` and `fullscreenCappingState` are shared with
     * all other fullscreen ads.
     */
    fun createFullscreenAd(
        adType: AdType,
        fullscreenType: AdCacheType.FullscreenType,
        placementId: String,
    ): FullscreenAd {
        // A random UUID in shortened form. The same id links the logger, the event tracker, the
        // lifecycle context and the ad.
        val uuid = UUID.randomUUID().short()
        val logger = AdTypeLogger(adType, uuid, placementId)
        val eventTracker = createPlacementEventTracker(placementId, adType, uuid)
        val factory = adProviderFactory
        val adCacheType = AdCacheType.Fullscreen(fullscreenType)
        // Placements with caching enabled load from the ad repository, the rest run a manual waterfall
        val adProvider: AdProvider =
            if (CachePolicy(adCacheType, factory.cacheSettings).isCachingEnabled(placementId)) {
                // The cached path takes its repository from the shared store, so every placement
                // with the same `adCacheType` gets the same repository.
                CachedAdProvider(
                    factory.adRepositoryStore.getRepository(adCacheType),
                    adCacheType,
                    factory.utilities,
                )
            } else {
                // The manual path builds a new `ManualWaterfall` for each ad from the pieces held
                // by the manual loader factory.
                val manualFactory = factory.manualAdLoaderFactory
                ManualAdProvider(
                    ManualWaterfall(
                        manualFactory.application,
                        manualFactory.waterfallRequester,
                        adCacheType,
                        manualFactory.waterfallSettings,
                        manualFactory.utilities,
                    ),
                    adCacheType,
                )
            }
        // Captures `timeProvider` at call time, and the opportunity context reuses the shared
        // `adOpportunityCachePolicy`.
        val lifecycleTracker = AdLifecycleTracker(
            adType,
            eventTracker,
            timeProvider,
            trackingService,
            AdOpportunityContext(uuid, placementId, adType, adOpportunityCachePolicy),
        )
        return FullscreenAd(
            uuid,
            placementId,
            adType,
            utilities,
            logger,
            lifecycleTracker,
            eventTracker,
            Stopwatch(),
            adProvider,
            loadedAdsRepository,
            fullscreenCappingState,
        )
    }

    /**
     * Reads `Configuration` on each call, so each tracker gets the tracking config current at that
     * moment for its ad type. The viewer-event saver reads `debuggingSuiteRepository`, so the
     * first call builds the debugging suite chain.
     */
    fun createPlacementEventTracker(placementId: String, adType: AdType, uuid: String): PlacementEventTracker {
        val configuration = Configuration
        return PlacementEventTracker(
            AdTypeStatsEnricher(adType, statsService),
            configuration.trackingConfigFor(adType),
            batchEventsRepository,
            batchEventsTracker,
            EventPayloadFactory(placementId, adType, configuration),
            SaveViewerEvent(
                systemTimeProvider,
                eventViewerRepository,
                trackingPreferences,
                debuggingSuiteRepository,
            ),
            uuid,
            instanceCacheRepository,
            IdGenerator(),
            utilities,
        )
    }

    /**
     * Returns a new action on each call. It reads `activityProvider`, which throws if nothing has
     * assigned it, and captures the current `timeProvider`.
     */
    fun createPrebidAction(
        placementId: String,
        bidderAdapterFactory: BidderAdapterFactory,
        serverBidderAdapterFactory: ServerBidderAdapterFactory,
        application: Application,
        uuid: String,
    ): PrebidAction {
        return PrebidAction(
            placementId,
            bidderAdapterFactory,
            serverBidderAdapterFactory,
            cachingMediationNetworkWrapperProvider,
            consentRepository,
            timeProvider,
            application,
            uuid,
            activityProvider,
        )
    }
}
