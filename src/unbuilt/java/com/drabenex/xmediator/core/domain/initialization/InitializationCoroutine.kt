/*
 * Runs the SDK start-up as one suspend call: it readies local services (lifecycle, consent, user
 * properties, stats), builds and sends an initialization request, then branches on the Either
 * result. On error it reports, resets state, logs and hands the error to the init callback. On
 * success it loads adapters, starts networks, registers placements and banners, applies config, ad
 * quality, repository and capping, then reports success and later the per-network mediation
 * results. Callbacks run on the main dispatcher, and the mediation callback is invoked only on
 * success, after the init callback.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.adquality.domain.entities.AdQualityServiceConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.initialization.entities.toInitSettingsInfo
import com.drabenex.xmediator.core.domain.initialization.utils.initialization
import com.drabenex.xmediator.core.domain.tracking.P
import com.drabenex.xmediator.core.infrastructure.repositories.AdRepositoryStore
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.debug.DeveloperSettingsHelper
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Holds the collaborators and the two result callbacks; the callbacks are only ever invoked inside
 * withContext on the main dispatcher.
 */
class InitializationCoroutine(
    private val service: InitializationService,
    private val settings: InitSettings,
    private val onInitResult: (InitResult) -> Unit,
    private val onMediationResult: (MediationResult) -> Unit
) {
    /**
     * On error it returns after calling onInitResult, so onMediationResult is never called in that
     * case.
     */
    suspend fun initialize() {
        service.preInit.prepare()

        service.lifecycleObserver.subscribeToLifecycleEvents()

        // The debug suite always gets the data store, while DeveloperSettingsHelper gets it only
        // when one of the two debugging toggles is on.
        service.debugSuite.setDataStore(service.dataStore)
        if (XMediatorToggles.debuggingSuiteTestModeEnabled || XMediatorToggles.debuggingSuiteDeveloperSettings) {
            DeveloperSettingsHelper.setDataStore(service.dataStore)
        }
        service.consentManager.initialize(service.dataStore)

        settings.consentInformation?.let { service.consentManager.update(consentInformation = it) }

        settings.userProperties?.let { service.userPropertiesService.update(properties = it) }

        service.segmentationStats.load()
        service.statsTracker.start()

        // The request is created only after consent, user properties and stats have been set up,
        // and the debug suite sees it before it is sent.
        val requestData = service.initRequestFactory.create()
        service.debugSuite.setInitializationRequest(requestData)

        val result = service.requestInitialization(requestData)

        // Runs after the request completes, on both the error and the success path.
        if (XMediatorToggles.isCleanSavedIsChildDirectedEnabled) {
            service.consentManager.clean()
        }

        val appDetails = service.appDetails

        if (XMediatorToggles.isDebuggerSuiteEnabled) {
            service.debugSuite.setAppDetails(appDetails)
        }

        when (result) {
            is Either.Error -> {
                // The logger start call and the success-path stats tracking are both skipped when
                // logging is disabled.
                if (!service.loggingState.isDisabled()) XMediatorLogger.startWithInitFailed()
                service.errorReporter.report()
                // resetState runs on both branches, here before the error is delivered and on
                // success after networks start.
                service.resetState()
                val initError = result.error
                if (XMediatorToggles.isDebuggerSuiteEnabled) {
                    service.debugSuite.setInitializationResult(initError.error())
                }
                XMediatorLogger.error(Category.initialization) { result.error.describeFailure() }
                withContext(service.dispatcherProvider.main.value) {
                    onInitResult(initError)
                }
                return
            }
            is Either.Success -> {
                val initData = result.value

                // Fake mode is on if the response marks a test device or the toggle forces it, so
                // either flag alone is enough.
                if (initData.isTestDevice || XMediatorToggles.forceTestDevice) {
                    service.tracker.track(P(fakeMode = true))
                } else {
                    service.tracker.track(P(fakeMode = false))
                }

                if (!service.loggingState.isDisabled()) {
                    XMediatorLogger.startWith(settings.toInitSettingsInfo().name, settings.toInitSettingsInfo().version, initData.networks)
                }
                // Adapters are loaded before networks are started with the settings and init data.
                service.loadAdapters()
                service.startNetworks(settings, initData)

                service.resetState()
                XMediatorLogger.info(Category.initialization) { describeSuccess() }

                service.loadPlacements(initData.placements)
                service.bannerRegistry.register(initData.banners)

                val statsData = initData.statsData
                if (statsData != null && !service.loggingState.isDisabled()) service.statsTracker.track(statsData)

                service.applyConfig(initData)

                // Ad quality starts only when the response has an adQuality block; a timeout of
                // 3000 becomes a 3-second Duration.
                initData.adQuality?.let { adQualityInitData ->
                    service.adQualityService.start(
                        context = service.application,
                        configuration = AdQualityServiceConfiguration(
                            endpoint = adQualityInitData.endpoint,
                            params = adQualityInitData.params,
                            timeout = initData.adQualityTimeoutMillis.milliseconds
                        ),
                        userPropertiesService = service.userPropertiesService
                    )
                }

                var mediationResultValue: MediationResult? = null
                if (XMediatorToggles.initCallbackWaitsForAdapters) {
                    mediationResultValue = coroutineScope {
                        service.awaitMediationResults(initData)
                    }
                }

                // The repository config is stored before load runs.
                initData.adRepositoryConfig?.let { AdRepositoryStore.adRepositoryConfig = it }
                service.adRepository.load()
                initData.capping?.let { service.cappingService.applyCapping(it) }

                // notifyUnconverted runs inside coroutineScope, so the success callback waits
                // until it and any children it launches finish.
                if (XMediatorToggles.isPurchasesNotifyUnconvertedEnabled) {
                    coroutineScope { service.inAppPurchasesService.notifyUnconverted() }
                }

                withContext(service.dispatcherProvider.main.value) {
                    onInitResult(InitResult.Success(initData.sessionId))
                }

                // Waits for the adapters now if the init callback did not already wait for them
                val mediationResultData = mediationResultValue ?: coroutineScope {
                    service.awaitMediationResults(initData)
                }

                // The mediation results are logged before they are delivered on the main
                // dispatcher.
                XMediatorLogger.info(Category.initialization) { mediationResultData.describeMediationResults(service) }
                withContext(service.dispatcherProvider.main.value) {
                    onMediationResult(mediationResultData)
                }
                return
            }
        }
    }

    private companion object {
        private fun describeSuccess(): String {
            return "Init finished with success"
        }

        /**
         * Maps each network result to text and embeds the list, giving e.g. "Mediation
         * initialization results: [A success, B failed with error timeout]".
         */
        private fun MediationResult.describeMediationResults(service: InitializationService): String {
            return "Mediation initialization results: ${networks.map { result ->
                when (result) {
                    is NetworkInitResult.Success -> "${result.name} success"
                    is NetworkInitResult.Failure -> "${result.name} failed with error ${result.error.message}"
                }
            }}"
        }

        /**
         * Builds the failure log text from the error's code and message.
         */
        private fun InitResult.Error.describeFailure(): String {
            return "Initialization failure: Code=$errorCode, Message=$message"
        }
    }
}
