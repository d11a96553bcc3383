/*
 * Collects ad statistics from two sources: an in-memory session store that always exists, and a
 * persistent local store that may be null until initialize assigns one. Write methods update the
 * session store at once and hand persisted writes to a background scope, so a failed write never
 * reaches the caller. getAdStats merges both sources into one map, and any persisted lookup that
 * throws is logged and its key left out. Calls made while the local store is null just skip
 * persistence. initLocalStore needs a store to be set first for its start to run.
 */
package com.drabenex.xmediator.core.domain.stats

import android.content.Context

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StatsRepositoryDefault(
    coroutineContext: CoroutineContext = CoroutineDispatchers().io,
    private var localStore: StatsLocalStore? = null
) : StatsRepository {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope or its other jobs, and
     * the default context is the io dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + coroutineContext)
    private val sessionStore = StatsSessionStore()

    override fun addInitializedNetwork(name: String, rtt: Long) {
        sessionStore.addInitializedNetwork(name, rtt)
        // The whole network list is republished after each addition, so the device property holds
        // the current set and not just the newest name.
        DeviceProperties.addCustomProperty(CustomKey.NETWORK_READY.key to getNetworks(), InfoLevel.LOW)
    }

    override fun addRequestRoundTripLatency(latency: Long) {
        sessionStore.addRequestRoundTripLatency(latency)
    }

    /**
     * Keys are added in order, so a later put replaces an earlier one with the same key. For
     * example, a key returned by localStore.getAdStats overwrites the same key from the session
     * ecpm map.
     */
    override suspend fun getAdStats(placementId: String, adType: AdType) = withContext(scope.coroutineContext) {
        mutableMapOf<String, Any>().apply {

            // Successful ecpms recorded for this placement in the current session
            putAll(sessionStore.getSuccessEcpms(placementId).toEcpmStatsMap())

            // If the persisted stats fail, the error is logged and the rest of the map is still
            // built.
            try {
                localStore?.getAdStats(placementId)?.let { putAll(it) }
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
            }

            // This key is always present and is -1 when no request latency has been recorded.
            put(CustomKey.ROUND_TRIP_LATENCY.key, getRequestNetworkLatency())

            // We get the cpms for this ad in this session.
            getSessionCpms(placementId)?.let { put("session_cpms", it) }

            // We get the cpms for this ad in the previous session (persisted history).
            getPreviousSessionCpms(placementId)?.let { put("previous_session_cpms", it) }

            // We get the last four cpms for this placement.
            getLastFourCpms(placementId)?.let { put("last_four_cpms", it) }

            // We get total time to show for this exact type of ad
            getTotalTimeToShow(adType)?.let { put("total_time_to_show", it) }

            try {
                localStore?.run {
                    getElapsedTime(placementId)?.let { put("time_since_last_ad", it) }
                }
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
            }

            // The key is left out when the session store has no count for this placement.
            sessionStore.getRequestCount(placementId)?.let { put("request_count", it) }
            put(CustomKey.SESSION_ID.key, sessionStore.sessionId)
        }
    }

    /**
     * -1 means no init round-trip samples exist yet.
     */
    override fun getInitNetworkLatency(): Long = sessionStore.getAverageInitRoundTripLatency() ?: -1L

    override fun getNetworks() = sessionStore.getInitializedNetworks()

    override fun getNetworksDetailed() = sessionStore.getInitializedNetworksDetailed()

    override fun getRequestNetworkLatency(): Long = sessionStore.getAverageRequestRoundTripLatency() ?: -1L

    /**
     * The limit of 4 is passed to the store. The result is null when there is no store or the read
     * throws, which makes getAdStats omit last_four_cpms.
     */
    private suspend fun getLastFourCpms(placementId: String): List<Map<String, Any?>>? =
        withContext(scope.coroutineContext) {
            try {
                localStore?.getLastCpms(placementId, 4)
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
                null
            }
        }

    private suspend fun getPreviousSessionCpms(placementId: String): List<Map<String, Any?>>? =
        withContext(scope.coroutineContext) {
            try {
                localStore?.getPreviousSessionCpm(placementId)
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
                null
            }
        }

    private suspend fun getSessionCpms(placementId: String): List<Map<String, Any?>>? =
        withContext(scope.coroutineContext) {
            try {
                localStore?.getSessionCpm(placementId)
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
                null
            }
        }

    private suspend fun getTotalTimeToShow(adType: AdType): Long? {
        // The toggle is checked before switching context, so when it is off no store work is done
        // and total_time_to_show is omitted.
        if (!XMediatorToggles.isBudgetDynamicStatsEnabled) return null

        return withContext(scope.coroutineContext) {
            try {
                localStore?.getTotalTimeToShow(adType)
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
                null
            }
        }
    }

    override fun incrementRequestCount(placementId: String) {
        sessionStore.incrementRequestCount(placementId)
    }

    override fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) {
        sessionStore.addSuccessEcpm(statsWaterfallResult.placementId, statsWaterfallResult.ecpm)
        // The session ecpm is recorded before the launch, so an immediate getAdStats already sees
        // it even if the persisted write has not finished.
        scope.launch {
            try {
                localStore?.addWaterfallResult(statsWaterfallResult)
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
            }
        }
    }

    override fun addImpressionDetails(statsImpressionDetails: StatsImpressionDetails) {
        // This is fire-and-forget: the caller returns at once, and a store error is only logged.
        scope.launch {
            try {
                localStore?.addImpressionDetails(statsImpressionDetails)
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
            }
        }
    }

    override fun initLocalStore() {
        // localStore is read when the coroutine runs. If it is still null then, start is skipped.
        scope.launch {
            try {
                localStore?.start()
            } catch (e: Throwable) {
                XMediatorLogger.warning { "Error: ${e.message}" }
                XMediatorLogger.debug { e.stackTraceToString() }
            }
        }
    }

    /**
     * This replaces any store passed through the constructor, and later launches and lookups use
     * the new instance.
     */
    internal fun initialize(context: Context) {
        localStore = StatsLocalStore.createInstance(context)
    }
}
