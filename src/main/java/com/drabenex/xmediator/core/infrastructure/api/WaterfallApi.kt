/*
 * Retrofit endpoints for the waterfall request. Both return Response, so callers read the HTTP
 * status and body rather than catching an exception for a non-2xx reply.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.WaterfallRequestDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Asks the back end for a placement's waterfall. findX3m also names the placement and ad type in
 * headers, which the pacing interceptor reads.
 */
internal interface WaterfallApi {
    /**
     * Sends no placement or ad-type headers.
     */
    @POST("xmediator/waterfall")
    suspend fun find(@Body waterfallRequestDTO: WaterfallRequestDTO): Response<WaterfallResponseDTO>

    /**
     * Callers that omit the two header arguments send the DTO's own placementId and type, so
     * headers and body agree.
     */
    @POST("xmediator/waterfall")
    suspend fun findX3m(
        @Body waterfallRequestDTO: WaterfallRequestDTO,
        @Header("x3m-placement-id") placementId: String = waterfallRequestDTO.placementId,
        @Header("x3m-adtype") adtype: String = waterfallRequestDTO.type,
    ): Response<WaterfallResponseDTO>
}
