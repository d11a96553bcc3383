package com.drabenex.xmediator.core.di

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.banner.BannerLifecycleHandler
import com.drabenex.xmediator.core.domain.banner.EmbeddableInflaterDefault
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.infrastructure.prebid.BannerBidderAdapterFactory
import com.drabenex.xmediator.core.infrastructure.prebid.BannerServerBidderAdapterFactory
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


    internal val getSelectedNetwork: GetSelectedNetwork by lazy {
        provideGetSelectedNetwork()
    }

    val networkStatusService: NetworkStatusService by lazy {
        provideNetworkStatusService()
    }

    val networkStatusMapperService: NetworkStatusMapperService by lazy {
        provideNetworkStatusMapperService()
    }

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
