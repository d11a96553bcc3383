/*
 * A Retrofit call: @Url gives the full address on each call, and the token is sent as the
 * Authorization header as given.
 */
package com.drabenex.xmediator.core.utils.logging.loggers

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Posts a batch of log lines, one a line, to the log host, which knows the sender by its token.
 */
internal interface PapertrailApi {
    @POST
    suspend fun postLogs(@Url url: String, @Header("Authorization") token: String, @Body body: RequestBody)
}
