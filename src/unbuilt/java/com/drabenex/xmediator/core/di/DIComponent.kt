/*
 * Builds the debugging suite's view models and the actions they use. Shared services and the
 * selected-network repository are lazy singletons, created once on first read through their
 * `provide` functions. Each factory method checks `isInitialized` and returns either a fully wired
 * view model or a placeholder that implements the same contract. Every call makes a new view model
 * and new action objects, but all of them wrap the same lazy instances, so state such as the
 * selected network is seen alike by every screen.
 */
package com.drabenex.xmediator.core.di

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

internal object DIComponent {

    /**
     * Kotlin's default `lazy` is synchronized, so `provideImageDownloader` runs at most once, on
     * the first read, even if several threads read this at the same moment.
     */
    internal val imageDownloader: ImageDownloader by lazy {
        provideImageDownloader()
    }

    /**
     * Every `SaveSelectedNetwork` and `ClearSelectedNetwork` built below wraps this one
     * repository. A network saved on the testing screen is therefore what the main menu later
     * reads or clears.
     */
    val liveTestingRepository: SelectedNetworkRepository by lazy {
        provideLiveTestingRepository()
    }

    /**
     * This one instance is handed to both the main menu and the in-app testing view model, so both
     * screens read the selection through the same action.
     */
    internal val getSelectedNetwork: GetSelectedNetwork by lazy {
        provideGetSelectedNetwork()
    }

    /**
     * Both `GetNetworksInfo` and `GetTestableNetworks` get this instance, so the report and the
     * testing screen read network status from one source.
     */
    val networkStatusService: NetworkStatusService by lazy {
        provideNetworkStatusService()
    }

    val networkStatusMapperService: NetworkStatusMapperService by lazy {
        provideNetworkStatusMapperService()
    }

    /**
     * Before `initialize`, this returns a placeholder so the debugging screen can open without
     * reading `application`, which would throw.
     */
    internal fun createDebuggerSuitePresenter(): IntegrationReportContract {
        // Only the initialized branch reads `application` or any lazy property, so the placeholder
        // path creates none of them. `applicationContext` is passed rather than a screen context.
        // `GetAppInfo` and `GetNetworksInfo` are built anew on each call.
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
        // The first call that takes this branch also creates `getSelectedNetwork` and
        // `liveTestingRepository` through their lazy initializers.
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
        // `GetTestableNetworks` is rebuilt on each call, but it reads from the same
        // `debuggingSuiteRepository` and shared `networkStatusService` as the integration report.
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
