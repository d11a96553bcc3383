/*
 * Resolves an ad waterfall for one placement. It fetches the waterfall configuration from the
 * repository, loads its instances through WaterfallInstanceResolver, records stats and reports
 * each load result to the notifier service. When the waterfall lists fast impression instances,
 * those load first, and a loaded result is returned as soon as one fills. The regular instances
 * keep loading in a background coroutine that may later put a different loadable into the same
 * WaterfallLoaded through update. The object is the WaterfallConsumedListener of the results it
 * returns, so consumed() cancels that background pass and reports what it had reached.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.impressionTimeout
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallConsumedListener
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallType
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One object serves repeated resolves for the same placement, because previousSuccessInstance,
 * waterfallLoaded and the background job carry over from one resolve to the next.
 */
internal class ResolveWaterfallFastFirstImp(
    internal val placementId: String,
    private val waterfallRequestFactory: WaterfallRequestFactory,
    private val repository: WaterfallRepository,
    private val adapterLoader: AdapterLoader,
    private val dispatchers: CoroutineDispatchers,
    private val timeProvider: TimeProvider,
    private val statsRepository: StatsRepository,
    internal val uuid: String,
    private val notifierService: NotifierService,
    private val shouldPopulateExtras: Boolean,
    private val adType: AdType,
    private val instanceResolver: WaterfallInstanceResolver = WaterfallInstanceResolver(
        timeProvider = timeProvider,
        adapterLoader = adapterLoader,
        uuid = uuid,
    ),
    internal val notifierEcpmService: NotifiedEcpmService,
) : ResolveWaterfallInterface, WaterfallConsumedListener {

    /**
     * Holds the last loaded adapter with its configuration and latency, and is handed to the
     * resolver on every later pass; a pass with no fill leaves it unchanged.
     */
    private var previousSuccessInstance: PreviousSuccessInstance? = null

    /**
     * Background passes run here on the io dispatcher, and the SupervisorJob keeps one failing
     * pass from cancelling the scope for later ones.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io)
    /**
     * Set only when a fast instance filled; consumed() reads it to rewrite the result that was
     * already handed out.
     */
    internal var waterfallLoaded: WaterfallLoaded? = null
    /**
     * Non-null only while a background pass over the regular instances may still run. It is
     * cleared under the object's monitor, either by the pass itself or by consumed(), whichever
     * comes first.
     */
    private var jobSecondInstances: Job? = null


    /**
     * Keeps the primary result's own instances and extras and attaches the other pass's instances
     * as extra instances; the two types say which pass each side came from. For example, a regular
     * fill after a fast fill gives primary = regular result, extras = fast instances, BASIC, FAST.
     */
    internal fun createInternalLoadResultToNotify(
        primaryResult: InternalLoadResult,
        secondaryResults: List<InternalInstanceResult>,
        waterfallType: WaterfallType,
        extraInstanceType: WaterfallType,
    ): InternalLoadResult {
        return primaryResult.copy(
            extraInstances = secondaryResults,
            waterfallType = waterfallType,
            extraInstanceType = extraInstanceType
        )
    }


    /**
     * Always fails with an unexpected-flow error without fetching anything, so results come only
     * from resolveFFI.
     */
    @Suppress("unused")
    override suspend fun invoke(
        bidResults: BidResult?,
        customProperties: CustomProperties
    ): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success> {
        return error(ResolveWaterfallResult.Failure(HttpError.Unexpected("Unexpected flow FFI")))
    }

    override suspend fun resolveFFI(
        bidResults: BidResult?,
        customProperties: CustomProperties
    ): Either<WaterfallFailure, WaterfallLoaded> {
        // The request is counted before the stats are read and sent with the waterfall request; a
        // fetch error is returned as is, with no instance loaded.
        statsRepository.incrementRequestCount(placementId)
        val currentStats = statsRepository.getAdStats(placementId, adType)
        return when (val response = fetchWaterfallConfigurations(bidResults, customProperties, currentStats)) {
            is Either.Success -> resolveWaterfall(response.value, customProperties)
            is Either.Error -> error(response.error)
        }
    }

    private suspend fun createWaterfallRequest(
        bidResults: BidResult?,
        customProperties: CustomProperties,
        stats: Map<String, Any>
    ): WaterfallRequest {
        return waterfallRequestFactory.build(
            bidResults = bidResults,
            customProperties = customProperties,
            stats = stats,
        )
    }

    /**
     * Runs on the io dispatcher and wraps a repository error as RequestError.
     */
    private suspend fun fetchWaterfallConfigurations(
        bidResults: BidResult?,
        customProperties: CustomProperties,
        stats: Map<String, Any>
    ): Either<WaterfallFailure.RequestError, Waterfall> = withContext(dispatchers.io) {

        val waterfallRequest = createWaterfallRequest(
            bidResults = bidResults,
            customProperties = customProperties,
            stats = stats
        )
        // Only the repository round trip is timed, and the latency is recorded whether the fetch
        // succeeded or failed.
        val timeBeforeWaterfallRequest = timeProvider.nowInMilliseconds()
        val result = repository.find(request = waterfallRequest)
        val requestRoundTripLatency = timeProvider.nowInMilliseconds() - timeBeforeWaterfallRequest
        statsRepository.addRequestRoundTripLatency(requestRoundTripLatency)
        return@withContext when (result) {
            is Either.Error -> error(WaterfallFailure.RequestError(result.error))
            is Either.Success -> success(result.value)
        }

    }

    /**
     * Renames each stat key with AdStatsKeys.getTrackStatKey and leaves the values unchanged; if
     * two keys map to the same tracking key, the later entry wins, as mapKeys does.
     */
    private fun getTrackingStats(adStats: Map<String, Any>): Map<String, Any> {
        return adStats
            .mapKeys { (key, _) ->
                AdStatsKeys.getTrackStatKey(key)
            }
    }

    internal fun notifyResult(loadResult: InternalLoadResult) {
        notifierService.onLoadResult(loadResult)
    }

    /**
     * Chooses between three flows: no fast instances, a fast instance that filled, or fast
     * instances that all failed. Only the regular pass runs with truthfulInfo true, so only it
     * adds a waterfall result to the stats and is labelled BASIC in its extras.
     */
    internal suspend fun resolveAllInstances(
        waterfall: Waterfall,
        customProperties: CustomProperties
    ): Either<WaterfallFailure, WaterfallLoaded> {
        // A background pass of an earlier resolve still running ends here, as when its ad is
        // consumed, so that it never touches this resolve's instances or result.
        consumed()

        val fastImpressionInstances = waterfall.fastImpressionInstances
        // A null or empty fast list both mean a single blocking pass over the regular instances,
        // which is reported once.
        if (fastImpressionInstances.isNullOrEmpty()) {
            val result: Pair<InternalLoadResult, Loadable?> =
                resolveInstances(waterfall.instances, waterfall, customProperties, true)
            notifyResult(result.first)
            // NoFill still carries the whole load result, so the per-instance failures reach the
            // caller.
            return result.second?.let { loadable ->
                success(WaterfallLoaded(loadable, result.first, this))
            } ?: error(WaterfallFailure.NoFill(result.first))
        } else {

            // In the fast pass, false keeps the result out of the stats and marks its extras as
            // FAST.
            val fastLoadResult: Pair<InternalLoadResult, Loadable?> =
                resolveInstances(
                    fastImpressionInstances,
                    waterfall,
                    customProperties,
                    false
                )
            val fastLoadable = fastLoadResult.second
            if (fastLoadable != null) {
                val loaded = WaterfallLoaded(
                    fastLoadable,
                    fastLoadResult.first,
                    this
                )
                // This is stored before the background job starts, because consumed() reads
                // waterfallLoaded to update the returned result.
                waterfallLoaded = loaded
                // Resolve the regular instances in the background while the fast one is already available
                jobSecondInstances = coroutineScope.launch(start = CoroutineStart.LAZY) {
                    val resultSecondInstances: Pair<InternalLoadResult, Loadable?> =
                        resolveInstances(waterfall.instances, waterfall, customProperties, true)
                    val secondLoadable = resultSecondInstances.second
                    // Once consumed() has cancelled this pass and reported it, the pass ends here.
                    synchronized(this@ResolveWaterfallFastFirstImp) {
                        if (!isActive) return@launch
                        jobSecondInstances = null
                    }
                    // A regular fill replaces the fast loadable. The regular result becomes
                    // primary with the fast instances as extras. The eCPM service gets its eCPM,
                    // or 0.0f when the result has none, and the result is then reported.
                    if (secondLoadable != null) {
                        val internalLoadResultToNotify = createInternalLoadResultToNotify(
                            resultSecondInstances.first,
                            fastLoadResult.first.instances,
                            WaterfallType.BASIC,
                            WaterfallType.FAST
                        )
                        loaded.update(
                            secondLoadable,
                            internalLoadResultToNotify
                        )
                        notifierEcpmService.notifiedUpdate(
                            placementId,
                            internalLoadResultToNotify.successResultOrNull()?.information?.ecpm ?: 0.0f
                        )
                        notifyResult(internalLoadResultToNotify)
                    } else {
                        // With no regular fill, the fast loadable stays and the fast result stays
                        // primary with the regular instances as extras; here the result is
                        // reported before update, unlike the branch above.
                        val internalLoadResultToNotify = createInternalLoadResultToNotify(
                            fastLoadResult.first,
                            resultSecondInstances.first.instances,
                            WaterfallType.FAST,
                            WaterfallType.BASIC
                        )
                        notifyResult(internalLoadResultToNotify)
                        loaded.update(fastLoadable, internalLoadResultToNotify)
                    }
                }
                // Started only after the field is set, so the caller receives loaded at once while
                // the pass goes on.
                jobSecondInstances?.start()
                return success(loaded)
            } else {
                // With no fast fill, the regular pass runs before returning and only the combined
                // result is reported, so the fast failures reach the notifier only as extra
                // instances.
                val resultSecondInstances: Pair<InternalLoadResult, Loadable?> =
                    resolveInstances(waterfall.instances, waterfall, customProperties, true)
                val externalLoadResult = createInternalLoadResultToNotify(
                    resultSecondInstances.first,
                    fastLoadResult.first.instances,
                    WaterfallType.BASIC,
                    WaterfallType.FAST
                )
                notifyResult(externalLoadResult)

                val secondLoadable = resultSecondInstances.second
                return if (secondLoadable != null) {
                    success(WaterfallLoaded(secondLoadable, externalLoadResult, this))
                } else {
                    error(WaterfallFailure.NoFill(externalLoadResult))
                }
            }
        }
    }

    /**
     * Loads one list of instances and builds its load result. The resolver fills the atomic
     * references with the winning adapter and configuration. The returned Loadable is null when no
     * instance filled.
     */
    internal suspend fun resolveInstances(
        instancesToLoad: List<WaterfallAdapterConfiguration>,
        waterfall: Waterfall,
        customProperties: CustomProperties,
        truthfulInfo: Boolean
    ): Pair<InternalLoadResult, Loadable?> {

        val waterfallSuccessLoadedConfiguration =
            AtomicReference<WaterfallAdapterConfiguration>()
        val waterfallSuccessAdapter = AtomicReference<Loadable>()

        val notifyParamsAtomicR = AtomicReference<MutableMap<String, Any>>()
        notifyParamsAtomicR.set(mutableMapOf())
        // A Long.MAX_VALUE timeout is reported as -1, while any other value, such as 1500, is
        // reported as is.
        val confidenceTimeout =
            if (waterfall.confidenceTimeout == Long.MAX_VALUE) -1L else waterfall.confidenceTimeout
        notifyParamsAtomicR.get()["waterfall_confidence_timeout"] = confidenceTimeout

        // The deadline is an absolute time; for example, now = 10000 with a timeout of 1500 gives
        // 11500.
        val confidenceDeadlineInMillis = timeProvider.nowInMilliseconds() + waterfall.confidenceTimeout

        val currentAdStats = statsRepository.getAdStats(placementId, adType)
        val trackingAdStats = getTrackingStats(currentAdStats)
        notifyParamsAtomicR.get().putAll(trackingAdStats)

        // Starts at 0 and is only read or changed by the resolver here.
        val maxWaterfallEcpm = AtomicInteger(0)

        val instancesResult = instanceResolver.resolve(
            lifecycleId = waterfall.lifecycleId,
            instancesToLoad = instancesToLoad,
            waterfallSuccessAdapter = waterfallSuccessAdapter,
            waterfallSuccessLoadedConfiguration = waterfallSuccessLoadedConfiguration,
            confidenceDeadlineInMillis = confidenceDeadlineInMillis,
            confidenceThreshold = waterfall.confidenceThreshold,
            maxWaterfallEcpm = maxWaterfallEcpm,
            notifyParamsAtomicR = notifyParamsAtomicR,
            previousSuccessInstance = previousSuccessInstance
        )

        // Only the first success in list order counts, and only a truthful pass records it, so a
        // fast pass never adds to the waterfall stats.
        val successInstance = instancesResult.successResult()
        if (successInstance != null && truthfulInfo) {
            statsRepository.addWaterfallResult(
                StatsWaterfallResult(
                    placementId = placementId,
                    adType = adType.value,
                    network = successInstance.information.name,
                    ecpm = successInstance.information.ecpm,
                    latency = successInstance.latency.inWholeMilliseconds
                )
            )
        }

        // Runs for both passes, so a fast fill also becomes the previous success that the next
        // pass receives.
        saveInstanceSuccess(instancesResult, waterfallSuccessAdapter, waterfallSuccessLoadedConfiguration)
        // With extras on, the waterfall's notify params are added after the tracking params and
        // win on equal keys. With extras off the map is empty, yet waterfall_type is still added
        // below and overrides any key of that name.
        val extras: Map<String, Any> =
            if (shouldPopulateExtras) notifyParamsAtomicR.get() + (waterfall.notifyParams
                ?: mutableMapOf()) else mutableMapOf()

        val finalExtras = extras + Pair(
            "waterfall_type",
            if (truthfulInfo) WaterfallType.BASIC.name else WaterfallType.FAST.name
        )

        // Read after addWaterfallResult, so the result carries stats that already include this
        // pass.
        val latestAdStats = statsRepository.getAdStats(placementId, adType)

        val adConfiguration = AdConfiguration(
            waterfall.autoRefresh,
            waterfallSuccessLoadedConfiguration.get().impressionTimeout
        )

        val internalLoadResult = InternalLoadResult(
            waterfallId = waterfall.id,
            instances = instancesResult,
            lifecycleId = waterfall.lifecycleId,
            extras = finalExtras,
            adConfiguration = adConfiguration,
            customProperties = customProperties,
            adStats = latestAdStats,
            notifyParams = waterfall.notifyParams
        )
        return Pair(internalLoadResult, waterfallSuccessAdapter.get())
    }


    /**
     * Logs the waterfall id and instance names, then resolves on the computation dispatcher.
     */
    private suspend fun resolveWaterfall(
        waterfall: Waterfall,
        customProperties: CustomProperties
    ): Either<WaterfallFailure, WaterfallLoaded> {

        return withContext(dispatchers.computation) {
            XMediatorLogger.info(Category.waterfall) { "(lid:${waterfall.lifecycleId}) ($uuid) Starting waterfall ${waterfall.id} with ${waterfall.instances.size} instances${waterfall.fastImpressionInstances?.let { "and ${it.size} fast instances" } ?: ""}" }
            XMediatorLogger.debug(Category.waterfall) { "(lid:${waterfall.lifecycleId}) ($uuid) Waterfall instances [ ${waterfall.instances.joinToString(", ") { it.name }} ]" }
            if (waterfall.fastImpressionInstances != null) {
                XMediatorLogger.debug(Category.waterfall) { "(lid:${waterfall.lifecycleId}) ($uuid) Waterfall fast impression instances [ ${waterfall.fastImpressionInstances!!.joinToString(", ") { it.name }} ]" }
            }
            resolveAllInstances(waterfall, customProperties)
        }
    }

    /**
     * Leaves the previous success unchanged unless the result has a success and the resolver set
     * both the adapter and the configuration.
     */
    private fun saveInstanceSuccess(
        instances: List<InternalInstanceResult>,
        waterfallSuccessAdapter: AtomicReference<Loadable>,
        waterfallSuccessLoadedConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
    ) {
        val successInstance = instances.successResult()
        if (successInstance != null) {
            val adapter = waterfallSuccessAdapter.get()
            val configuration = waterfallSuccessLoadedConfiguration.get()
            if (adapter != null && configuration != null) {
                previousSuccessInstance =
                    PreviousSuccessInstance(
                        configuration = configuration,
                        adapter = adapter,
                        latency = successInstance.latency
                    )
            }
        }
    }

    /**
     * Returns the first success in list order, or null for an empty list or one with no success.
     */
    private fun List<InternalInstanceResult>.successResult(): InternalInstanceResult.Success? {
        return filterIsInstance<InternalInstanceResult.Success>().firstOrNull()
    }

    /**
     * Shares the object's monitor with the background pass's check. Either the pass then sees
     * itself cancelled and stops, or it has already cleared the field and this does nothing. Runs
     * at the start of every resolve as well as when an ad is consumed.
     */
    @Synchronized
    override fun consumed() {
        if (jobSecondInstances?.isActive == true) {
            jobSecondInstances?.cancel()
            jobSecondInstances = null
            // The instances returned by instanceResolver.stop() become the BASIC extra instances
            // of the result already handed out, which keeps its current loadable and is reported
            // again.
            val currentInstances = instanceResolver.stop()

            waterfallLoaded?.let { loaded ->
                val internalLoadResultToNotify =
                    createInternalLoadResultToNotify(
                        loaded.mutableLoadResult,
                        currentInstances,
                        WaterfallType.FAST,
                        WaterfallType.BASIC
                    )
                loaded.update(
                    loaded.mutableLoadable,
                    internalLoadResultToNotify
                )
                notifyResult(internalLoadResultToNotify)
            }
        }
    }
}
