/*
 * Retrofit endpoint that posts one error report; HTTP errors come back in the Response and are not
 * thrown.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface ErrorReportsApi {
    @POST("xmediator/errors")
    suspend fun send(@Body errorReport: ErrorReportDto): Response<Unit>
}
