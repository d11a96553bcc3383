/*
 * Defines the events sent to the back end, the repository that posts them, and the factory that
 * builds each payload. The factory is fixed to one placement and ad type. build reads the session
 * id, user properties, device and consent at call time, so two builds for the same load can differ
 * if these change in between.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalLoadResult

/**
 * The events the back end is told of a waterfall and of the ad it loaded.
 */
enum class Event { MatchedRequest, UnmatchedRequest, Click, Closed, Impression, ImpressionError, EarnedReward }

internal interface NotifierRepository {
    /**
     * A failed post comes back as an HttpError inside the result.
     */
    suspend fun notify(event: Event, payload: NotificationPayload): Either<HttpError, Unit>
}

/**
 * Builds a notification of one placement's ad: the session, app, device, user and consent as they
 * are when it is built, with the waterfall's result and the show's details.
 */
internal class NotificationPayloadFactory(
    private val placementId: String,
    private val adType: AdType,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProvider,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
) {
    /**
     * When showDetails is omitted, the payload carries null in its place.
     */
    suspend fun build(loadResult: InternalLoadResult, showDetails: ShowDetails? = null) = NotificationPayload(
        placementId = placementId,
        sessionId = sessionParamsRepository.sessionId,
        appDetails = appDetails,
        loadResult = loadResult,
        userProperties = userPropertiesService.getAllProperties(),
        type = adType,
        device = deviceProvider.get(),
        showDetails = showDetails,
        consent = cmpEnrichedConsentRepository.get(),
    )
}
