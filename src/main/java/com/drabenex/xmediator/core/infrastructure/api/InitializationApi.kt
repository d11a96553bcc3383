/*
 * Retrofit declaration of the init call. It posts the request DTO as the body to xmediator/init
 * and suspends until the response is decoded; a non-2xx reply surfaces as an exception.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.InitResponseDTO
import com.drabenex.xmediator.core.infrastructure.dto.InitializationRequestDTO
import retrofit2.http.Body
import retrofit2.http.POST

internal interface InitializationApi {
    @POST("xmediator/init")
    suspend fun find(@Body initializationRequestDTO: InitializationRequestDTO): InitResponseDTO
}
