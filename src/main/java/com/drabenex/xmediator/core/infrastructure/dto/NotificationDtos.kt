/*
 * Maps tracking events and show details to what the notifier back end receives, and shapes
 * per-instance results as Gson writes them. Each mapper is a plain field copy except where noted
 * below, and the JSON keys come from SerializedName, not from the property names.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.google.gson.annotations.SerializedName

/**
 * The path segment under which the back end takes the event.
 */
internal fun Event.eventName(): String = when (this) {
    // The when is an expression with no else, so adding an Event without a branch here stops the
    // build.
    Event.MatchedRequest -> NotifierApi.MATCHED_REQUEST
    Event.UnmatchedRequest -> NotifierApi.UNMATCHED_REQUEST
    Event.Click -> NotifierApi.CLICK
    Event.Closed -> NotifierApi.CLOSED
    Event.Impression -> NotifierApi.IMPRESSION
    Event.ImpressionError -> NotifierApi.IMPRESSION_ERROR
    Event.EarnedReward -> NotifierApi.EARNED_REWARD
}

/**
 * One instance of a notified waterfall: who it was, how long it took, and its error when it failed.
 */
class InstanceResultDto(
    @SerializedName("id") val instanceId: String,
    @SerializedName("name") val instanceName: String,
    @SerializedName("ecpm") val ecpm: Float,
    @SerializedName("response_time") val responseTime: Long,
    @SerializedName("error") val error: String?,
    @SerializedName("notify_params") val notifyParams: Map<String, Any?>?,
)

internal object CustomEventPropertiesDto {
    /**
     * Passes the map as it is, so an empty map is still sent, unlike in UserPropertiesDto.
     */
    fun from(customProperties: CustomProperties): Map<String, Any> = customProperties.all
}

internal data class ShowDetailsDto(
    @SerializedName("show_delay") val showDelay: Long?,
    @SerializedName("time_to_show") val timeToShow: Long,
    @SerializedName("time_to_close") val timeToClose: Long?,
    @SerializedName("show_error") val showError: String?,
    @SerializedName("time_to_load") val timeToLoad: Long?,
    @SerializedName("close_forced") val closeForced: Boolean?,
    @SerializedName("creative_type") val creativeType: String?,
)

/**
 * Arguments are positional and must follow ShowDetailsDto's order. Only the show error is reduced,
 * to its message, and a null error stays null.
 */
internal fun ShowDetails.toDto() =
    ShowDetailsDto(showDelay, timeToShow, timeToClose, showError?.message, timeToLoad, closeForced, creativeType)
