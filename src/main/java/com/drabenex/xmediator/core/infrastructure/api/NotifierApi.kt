/*
 * Declares a Retrofit interface that posts a notification payload to a waterfall endpoint chosen
 * by event name, with the name filling the path segment. Both calls send API version 3 in a
 * header.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * API interface to notify waterfall server events happened on the publisher
 */
internal interface NotifierApi {

    /**
     * Values for the eventName path segment. The methods take a plain String, so any other string
     * is sent as it is.
     */
    companion object EventName {
        const val CLICK = "click"
        const val CLOSED = "closed"
        const val EARNED_REWARD = "earned-reward"
        const val IMPRESSION = "impression"
        const val IMPRESSION_ERROR = "impression-error"
        const val MATCHED_REQUEST = "matched-request"
        const val UNMATCHED_REQUEST = "unmatched-request"
    }

    @Headers("X-Api-Version: 3")
    @POST(value = "xmediator/waterfall/{eventName}")
    suspend fun notify(
        @Path("eventName") eventName: String,
        @Body payload: NotificationPayloadDto,
    ): Response<Unit>

    /**
     * Posts to the same endpoint as notify and adds x3m-placement-id and x3m-adtype headers, which
     * default to the payload's placementId and type.
     */
    @Headers("X-Api-Version: 3")
    @POST(value = "xmediator/waterfall/{eventName}")
    suspend fun notifyX3m(
        @Path("eventName") eventName: String,
        @Body payload: NotificationPayloadDto,
        @Header(value = "x3m-placement-id") placementId: String = payload.placementId,
        @Header(value = "x3m-adtype") adType: String = payload.type,
    ): Response<Unit>
}
