/*
 * Wraps a WaterfallApi with a circuit breaker whose state is held in shared atomics. In Closed or
 * HalfOpen, find calls the wrapped API, and in Open it serves the last cached response for the
 * placement. A success closes the circuit, resets the error count and refreshes the cache. A
 * failure with a configured code raises the count, and the circuit opens once the count exceeds
 * the threshold or when any failure happens while half-open. Opening starts a timer that moves the
 * state to HalfOpen after openCircuitTime, so the next call tries the API again.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.short
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

internal class WaterfallApiCircuitBreaker(
    private val api: WaterfallApi,
    private val cache: WaterfallCache,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val circuitBreakerConfig: CircuitBreakerConfigurationDTO,
) : WaterfallApi {

    companion object {
        const val CACHE_NOT_FOUND_MSG = "Cache not found"
        const val UNKNOWN_HOST_MSG = "Unknown host catched"
        const val SOCKET_TIMEOUT_MSG = "Socket timeout catched"
        const val INVALID_CIRCUIT_STATE_MSG = "Invalid circuit breaker state"
    }

    /**
     * Counts failures with configured codes since the last success, and only changeStateToClosed
     * resets it, so re-opening from HalfOpen keeps the old count.
     */
    private val currentErrorCount = AtomicInteger(0)
    private val currentState = AtomicReference<CircuitState>(CircuitState.Closed)
    /**
     * The timer runs on this IO scope, and the SupervisorJob keeps one failed child from
     * cancelling the others.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.io)
    private val openCircuitTimer = Timer(
        coroutineScope.coroutineContext,
        taskName = "Circuit breaker timer",
        uuid = UUID.randomUUID().short(),
    )

    init {
        XMediatorLogger.info(Category.CircuitBreaker) {
            "Circuit breaker initialized with errorCountThreshold: ${circuitBreakerConfig.errorCountThreshold}, errorCodes: ${circuitBreakerConfig.errorCodes}, openCircuitTime: ${circuitBreakerConfig.openCircuitTime}"
        }
    }

    /**
     * Runs after every successful API response, whatever the previous state was.
     */
    private fun changeStateToClosed() {
        XMediatorLogger.debug(Category.CircuitBreaker) { "Cicuit breaker state: OPEN -> CLOSED" }
        currentErrorCount.set(0)
        currentState.set(CircuitState.Closed)
    }

    /**
     * This is the timer callback and only changes the state, so the next find call is the one that
     * tries the API.
     */
    private fun changeStateToHalfOpen() {
        XMediatorLogger.debug(Category.CircuitBreaker) { "Cicuit breaker state: OPEN -> HALF-OPEN" }
        currentState.set(CircuitState.HalfOpen)
    }

    /**
     * The comparison is strict: with errorCountThreshold 3, the fourth counted error opens the
     * circuit. In HalfOpen, any failed response opens it again, even one whose code is not listed.
     */
    private fun changeStateToOpenWhenApplies() {
        if (currentErrorCount.get() > circuitBreakerConfig.errorCountThreshold ||
            currentState.get() == CircuitState.HalfOpen
        ) {
            openCircuit()
        }
    }

    @Suppress("TooGenericExceptionCaught")
    private suspend fun findWithExceptionMaps(
        waterfallApi: WaterfallApi,
        waterfallRequest: WaterfallRequestDTO,
    ): Response<WaterfallResponseDTO> = try {
        // The toggle chooses which wrapped call is made; both are handled the same way afterwards.
        if (XMediatorToggles.isWaterfallPacingEnabled) {
            waterfallApi.findX3m(waterfallRequest)
        } else {
            waterfallApi.find(waterfallRequest)
        }
    } catch (exception: Throwable) {
        // Unknown host and socket timeout become synthetic responses 996 and 997, so they feed the
        // error count when those codes are listed in errorCodes. Any other throwable is rethrown
        // and leaves the state and count unchanged.
        when (exception) {
            is UnknownHostException -> {
                XMediatorLogger.debug(Category.CircuitBreaker) { UNKNOWN_HOST_MSG }
                Response.error(996, UNKNOWN_HOST_MSG.toResponseBody())
            }
            is SocketTimeoutException -> {
                XMediatorLogger.debug(Category.CircuitBreaker) { SOCKET_TIMEOUT_MSG }
                Response.error(997, SOCKET_TIMEOUT_MSG.toResponseBody())
            }
            else -> {
                throw exception
            }
        }
    }

    /**
     * Codes that are not in errorCodes are ignored; a 500, for example, counts only if it is
     * listed.
     */
    private fun increaseErrorCount(errorCode: Int) {
        if (errorCode in circuitBreakerConfig.errorCodes) {
            val count = currentErrorCount.incrementAndGet()
            XMediatorLogger.info(Category.CircuitBreaker) { "currentErrorCount: $count - error code received: $errorCode" }
        }
    }

    private fun openCircuit() {
        XMediatorLogger.debug(Category.CircuitBreaker) { "Circuit breaker state: CLOSED -> OPEN" }
        currentState.set(CircuitState.Open)
        openCircuitTimer.schedule(time = circuitBreakerConfig.openCircuitTime, callback = ::changeStateToHalfOpen)
    }

    private suspend fun retrieveFromApi(waterfallRequest: WaterfallRequestDTO): Response<WaterfallResponseDTO> {
        XMediatorLogger.info(Category.CircuitBreaker) { "Retrieving from API. Current state: ${currentState.get()}" }

        val response = findWithExceptionMaps(api, waterfallRequest)

        // A successful status closes the circuit even when the body is null. The cache is updated
        // only when a body exists.
        if (response.isSuccessful) {
            changeStateToClosed()
            response.body()?.let { cache.save(waterfallRequest.placementId, it) }
        } else {
            increaseErrorCount(response.code())
            changeStateToOpenWhenApplies()
        }
        return response
    }

    private suspend fun retrieveFromCache(placementId: String): Response<WaterfallResponseDTO> {
        XMediatorLogger.info(Category.CircuitBreaker) { "Retrieving from cache. Current state: ${currentState.get()}" }

        // If nothing is cached for the placement, the open circuit returns a synthetic 999 and
        // does not call the API.
        val data = cache.get(placementId) ?: return Response.error(
            999, CACHE_NOT_FOUND_MSG.toResponseBody()
        )

        return Response.success(data)
    }

    @Suppress("ReturnCount")
    override suspend fun find(waterfallRequestDTO: WaterfallRequestDTO): Response<WaterfallResponseDTO> =
        when (currentState.get()) {
            CircuitState.Open -> retrieveFromCache(waterfallRequestDTO.placementId)
            CircuitState.Closed, CircuitState.HalfOpen -> retrieveFromApi(waterfallRequestDTO)
            // A null state is logged and mapped to the synthetic error 998.
            null -> {
                XMediatorLogger.error(Category.CircuitBreaker) { "Invalid circuit breaker state" }
                Response.error(998, INVALID_CIRCUIT_STATE_MSG.toResponseBody())
            }
        }

    /**
     * The x3m values are not forwarded here. The request takes the same path as find, and
     * findWithExceptionMaps chooses the wrapped method.
     */
    override suspend fun findX3m(
        waterfallRequestDTO: WaterfallRequestDTO,
        placementId: String,
        adtype: String
    ): Response<WaterfallResponseDTO> {
        // The x3m header values are ignored; the request goes through the regular circuit breaker flow.
        return find(waterfallRequestDTO)
    }

    enum class CircuitState {
        Open, HalfOpen, Closed
    }
}
