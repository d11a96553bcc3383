/*
 * Fetches a waterfall from the API and turns its response into the domain Waterfall. find picks
 * the endpoint by the pacing toggle, and both paths go through mapWaterfall. Any error thrown
 * there is raised inside handleRequest, which yields the Either result. getAutorefreshTime
 * supplies the banner refresh interval during that mapping.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.handleRequest
import retrofit2.Response

internal class WaterfallRepositoryDefault(private val api: WaterfallApi) : WaterfallRepository {

    override suspend fun find(request: WaterfallRequest): Either<HttpError, Waterfall> = handleRequest {
        // With pacing off the plain find endpoint is used, and with it on, findX3m. The request
        // DTO is built the same way for both.
        if (!XMediatorToggles.isWaterfallPacingEnabled) {
            mapWaterfall(api.find(WaterfallRequestDTO.from(request)))
        } else {
            mapWaterfall(api.findX3m(WaterfallRequestDTO.from(request)))
        }
    }

    /**
     * Example: a body value of 0 gives Never when disabling is allowed and 30000 ms otherwise,
     * while 45000 gives 45000 ms in both cases.
     */
    private fun getAutorefreshTime(body: WaterfallResponseDTO): AutorefreshTime = run {
        // A value of 0 is treated as no autorefresh value
        val autoRefresh = body.autoRefresh.takeIf { it != 0L }
        if (XMediatorToggles.isAllowBannerDisableAutorefresh) {
            autoRefresh
                ?.let { AutorefreshTime.Milliseconds(it) }
                ?: AutorefreshTime.Never
        } else {
            AutorefreshTime.Milliseconds(autoRefresh ?: 30000L)
        }
    }

    private fun mapWaterfall(response: Response<WaterfallResponseDTO>): Waterfall {
        val body = response.body()

        // An unsuccessful status or a missing body throws IllegalStateException carrying the code
        // and message, so no partial Waterfall is built.
        if (!response.isSuccessful || body == null) {
            error("${response.code()} - ${response.message()}")
        } else {
            val instances = body.instances.map { it.toConfiguration() }
            // Without confidence data the threshold falls back to -1 and the timeout to
            // Long.MAX_VALUE.
            val threshold = body.confidence?.threshold?.toInt() ?: -1
            val confidenceTimeout = body.confidence?.timeout ?: Long.MAX_VALUE
            val autoRefreshTime = getAutorefreshTime(body)
            // A waterfall without a lifecycle id (as the circuit breaker's cached ones are) takes
            // its request id.
            return Waterfall(
                body.waterfallId,
                body.lifecycleId ?: body.requestId,
                instances,
                body.fastImpressionInstances?.map { it.toConfiguration() },
                threshold,
                confidenceTimeout,
                autoRefreshTime,
                body.notifyParams
            )
        }
    }
}
