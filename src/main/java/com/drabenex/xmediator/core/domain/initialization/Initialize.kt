/*
 * Runs SDK start-up in the background on the IO dispatcher. invoke stores the app's settings,
 * starts error and lifecycle tracking, then fetches the init response. On success it spreads that
 * response over the session repositories before any partner starts. Partners flagged earlyInit are
 * initialized before initCallback fires. The rest start only afterwards, and mediationCallback
 * receives both groups together. The buffer service starts last. A failed request ends the run at
 * initCallback.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.buffer.AdBufferServiceDefault
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.consent.economicAreaKey
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.toInitClientBidderPartner
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.logger.LocalLogsService
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettings
import com.drabenex.xmediator.core.domain.tracking.TestDeviceSettingsRepository
import com.drabenex.xmediator.core.domain.tracking.XIfaProvider
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.action.SendErrors
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.GestureDetector
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One start of the SDK: asks the back end for the session, applies what it answers, reports the
 * session to `initCallback`, then initializes the partners it names and reports them to
 * `mediationCallback`, and then starts loading ahead the placements it buffers. Both callbacks run
 * on the main thread.
 */
internal class Initialize(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val initializationRequestFactory: InitializationRequestFactory,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val initializationRepository: InitializationRepository,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val crashHandler: CrashHandler,
    private val anrHandler: AnrHandler,
    private val sendErrors: SendErrors,
    private val lifecycleLoggerService: AppLifecycleLogger,
    private val consentInformationRepository: ConsentInformationRepository,
    private val bufferService: AdBufferServiceDefault,
    private val remoteConfigRepository: RemoteConfigRepository,
    private val waterfallCache: WaterfallCache,
    private val xIfaProvider: XIfaProvider,
    private val localLogsService: LocalLogsService,
    private val debuggingSuiteRepository: DebuggingSuiteRepository,
    private val appDetails: AppDetails,
    private val testDeviceSettingsRepository: TestDeviceSettingsRepository,
    private val gestureDetector: GestureDetector,
    private val xMediatorDataStore: DataStore<Preferences>,
) {
    /**
     * SupervisorJob keeps a failed run from cancelling the scope, so a later invoke can still
     * launch. The scope is not cancelled anywhere in this class, so a run outlives its caller.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineDispatchers.io)

    /**
     * Returns at once, with all work in the launched coroutine. Each call starts another run of
     * its own.
     */
    operator fun invoke(
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        scope.launch {
            // A null field in initSettings leaves the stored consent or user properties as they
            // were. Both are stored before the init request is built.
            initSettings.consentInformation?.let { consentInformationRepository.save(it) }
            initSettings.userProperties?.let { userPropertiesService.update(it) }
            // Crash, ANR and lifecycle tracking start before the request, so they are running even
            // when init fails.
            crashHandler.install()
            anrHandler.start()
            lifecycleLoggerService.start(application)

            // The logged duration covers both building and sending the request, timed with the
            // injected timeProvider.
            val requestStart = timeProvider.nowInMilliseconds()
            // The factory is given an empty placement set.
            val result = initializationRepository.find(initializationRequestFactory.build(placementIds = emptySet()))
            XMediatorLogger.debug(Category.init) { "Init request took ${timeProvider.nowInMilliseconds() - requestStart} ms" }
            when (result) {
                is Either.Error -> {
                    XMediatorLogger.error(Category.init) { "Init request failed: ${result.error}" }
                    // Callbacks switch to the main dispatcher. On this path mediationCallback is
                    // never called and the buffer service never starts.
                    withContext(coroutineDispatchers.main) { initCallback(InitResult.Error.RequestFailed) }
                }
                is Either.Success -> {
                    val response = result.value
                    // apply runs to completion first. Session parameters, remote config and the
                    // stored economic area are therefore set before sendErrors or any partner
                    // initialization runs.
                    apply(response, initSettings.test)
                    sendErrors()
                    // Example: partners A (earlyInit), B and C. A is initialized alone,
                    // initCallback then fires, and only then are B and C initialized concurrently.
                    val earlyResults = initializePartners(response.partners.filter { it.earlyInit })
                    withContext(coroutineDispatchers.main) { initCallback(InitResult.Success(response.sessionId)) }
                    // earlyResults come first, so in the example mediationCallback gets A, B, C in
                    // that order, since awaitAll keeps list order.
                    val results = earlyResults + initializePartners(response.partners.filterNot { it.earlyInit })
                    withContext(coroutineDispatchers.main) { mediationCallback(MediationResult(results)) }
                    // A response without bufferConfiguration means nothing is loaded ahead.
                    // withContext waits for mediationCallback to return, so buffering begins only
                    // after it.
                    response.bufferConfiguration?.let { bufferService.start(initSettings.test, initSettings.verbose, activityWeakReference, it) }
                }
            }
        }
    }

    private suspend fun apply(response: InitResponse, test: Boolean) {
        XMediatorLogger.info(Category.init) { "Session ${response.sessionId} with ${response.partners.size} partners" }
        // SessionParamsRepositoryDefault is addressed as an object, so these values are shared by
        // the whole process and overwritten by each successful init.
        SessionParamsRepositoryDefault.apply {
            sessionId = response.sessionId
            initParams = InitParams(response.initTimeout, response.auctionTimeout, response.pacingSleepDuration)
            statsParams = response.stats
            partners = response.partners
            // Unlike the other fields, an absent retry config leaves the previous value in place.
            response.retryLoadConfiguration?.let { retryLoadConfiguration = it }
        }
        // The remote config is replaced on every successful init.
        remoteConfigRepository.save(response.remoteConfig)
        // A response with no economic area removes the stored one.
        // LocalCMPEnrichedConsentRepository then reports none rather than a past session's.
        xMediatorDataStore.edit { preferences ->
            response.economicArea?.let { preferences[economicAreaKey] = it.value } ?: preferences.remove(economicAreaKey)
        }
        // Saved before localLogsService.init, because DefaultLocalLogsService reads
        // enableLocalLogs from the test-device settings.
        testDeviceSettingsRepository.save(TestDeviceSettings(response.isTestDevice, response.enableLocalLogs))
        localLogsService.init()
        // Runs after statsParams is stored above.
        statsRepository.initLocalStore()
        // The debugging suite receives this session's app key, session id and partners.
        debuggingSuiteRepository.save(appDetails.appKey, response.sessionId, response.partners)
        // Test mode only. xifa is resolved once here; each detected gesture then logs it together
        // with the suite's app key and session at that moment.
        if (test) {
            val xifa = xIfaProvider.provide()
            gestureDetector.start {
                XMediatorLogger.info(Category.init) {
                    "Debugging suite: app key ${debuggingSuiteRepository.appKey}, session ${debuggingSuiteRepository.sessionId}, " +
                        "xifa $xifa, partners ${response.partners.map { it.name }}"
                }
            }
        }
    }

    /**
     * All at once; a partner whose network class does not load, or whose network fails or times
     * out, is a failure of that partner alone.
     */
    private suspend fun initializePartners(partners: List<Partner>): List<NetworkInitResult> = coroutineScope {
        // An empty list gives an empty result. coroutineScope returns only once every partner's
        // async has finished.
        partners.map { partner ->
            async {
                // Both bidding modes build the client-bidder form; every other mode builds the
                // plain partner form.
                val initPartner = when (partner.mode) {
                    PartnerMode.CLIENT_BIDDING, PartnerMode.SERVER_BIDDING -> partner.toInitClientBidderPartner()
                    else -> partner.toInitPartner()
                }
                // A wrapper that cannot be provided becomes that partner's failure, and initialize
                // is not attempted.
                val result = when (val wrapper = cachingMediationNetworkWrapperProvider.get(partner.classname)) {
                    is Either.Error -> wrapper
                    is Either.Success -> wrapper.value.initialize(initPartner, partner.initTimeout, application, activityWeakReference)
                }
                // Every outcome is logged and becomes a NetworkInitResult named after the partner,
                // keeping the error on failure.
                when (result) {
                    is Either.Success -> NetworkInitResult.Success(partner.name)
                    is Either.Error -> NetworkInitResult.Failure(partner.name, result.error)
                }.also { XMediatorLogger.info(Category.init) { "Partner ${partner.name}: $it" } }
            }
        }.awaitAll()
    }
}
