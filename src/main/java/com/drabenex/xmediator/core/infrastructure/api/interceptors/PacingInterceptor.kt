/*
 * Throttles waterfall requests per placement while the pacing toggle is on. A response that
 * carries both pacing headers arms the tracker for that placement with the given timeout. While
 * the tracker reports pacing active, a later request to a path ending in "waterfall" with that
 * placement id header never reaches the network. Instead the thread sleeps for the configured
 * duration and returns a synthetic 801 response. With the toggle off, requests pass through
 * unchanged.
 */
package com.drabenex.xmediator.core.infrastructure.api.interceptors

import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.infrastructure.api.networking.PacingTimeTracker
import com.drabenex.xmediator.core.infrastructure.api.networking.PacingTimeTrackerDefault
import com.drabenex.xmediator.core.infrastructure.api.networking.SleepMillis
import com.drabenex.xmediator.core.infrastructure.api.networking.SleepMillisDefault
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

internal class PacingInterceptor(
    private val sessionParamsRepository: SessionParamsRepository = SessionParamsRepositoryDefault,
    private val pacingTimeTracker: PacingTimeTracker = PacingTimeTrackerDefault(),
    private val sleepMillis: SleepMillis = SleepMillisDefault(),
) : Interceptor {

    // Synthetic response returned instead of hitting the network while pacing is active
    private fun createPacingResponse(request: Request): Response =
        Response.Builder()
            .code(801)
            .message("pacing")
            .protocol(Protocol.HTTP_2)
            .body("".toResponseBody())
            .request(request)
            .build()

    /**
     * Returns a result only when both headers exist and the timeout parses as a Long. For example,
     * "x3m-pacing: 30" with "x3m-placement-id: p1" gives ("p1", 30), while "x3m-pacing: abc" gives
     * null, so pacing is not armed.
     */
    private fun getPacingHeaders(headers: Headers): Pair<String, Long>? {
        val pacingTimeout = headers["x3m-pacing"]?.toLongOrNull()
        val placementId = headers["x3m-placement-id"]
        return if (pacingTimeout != null && placementId != null) {
            XMediatorLogger.warning(Category.pacing) { "Pacing headers: pacingTimeout = $pacingTimeout, placementId = $placementId" }
            Pair(placementId, pacingTimeout)
        } else null
    }

    private fun isWaterfallPacingEnabled() = XMediatorToggles.isWaterfallPacingEnabled

    /**
     * Only the last path segment is compared, against "waterfall". So "/v2/waterfall" matches, but
     * "/waterfall/" does not because its last segment is empty. The tracker is queried only after
     * the placement and path checks pass.
     */
    private fun shouldApplyPacing(requestPlacementId: String?, encodedPath: String): Boolean =
        requestPlacementId != null &&
                encodedPath.split("/").last() == "xmediator/waterfall".split("/")
            .last() && pacingTimeTracker.isPacingActive(placementId = requestPlacementId)

    override fun intercept(chain: Interceptor.Chain): Response {
        // The toggle is read on every request, so switching it takes effect right away.
        if (!isWaterfallPacingEnabled()) return chain.proceed(chain.request())

        val request = chain.request()
        val requestPlacementId = request.headers["x3m-placement-id"]

        return if (shouldApplyPacing(requestPlacementId, request.url.encodedPath)) {
            XMediatorLogger.warning(Category.pacing) {
                "Pacing applied sleep duration: ${sessionParamsRepository.initParams.pacingSleepDuration}"
            }
            // The sleep blocks the calling thread; its length comes from the session's init
            // params.
            sleepMillis(milliseconds = sessionParamsRepository.initParams.pacingSleepDuration)
            // Code 801 is outside 200..299, so callers see isSuccessful as false.
            createPacingResponse(request)
        } else {
            val response = chain.proceed(request)
            // Any response that went through the network can arm pacing, whatever its path or
            // status code.
            getPacingHeaders(response.headers)?.let { (placementId, pacingTimeout) ->
                pacingTimeTracker.activatePacing(placementId = placementId, waitTime = pacingTimeout)
            }
            response
        }
    }

}
