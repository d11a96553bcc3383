/*
 * Builds the JSON body of a tracking notification from a domain NotificationPayload. Key names on
 * the wire come from the Gson SerializedName annotations, not from the Kotlin property names. The
 * companion from() flattens the payload's load result into top-level fields and hands nested parts
 * to their own DTO converters.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.google.gson.annotations.SerializedName

/**
 * Renaming a property leaves the JSON unchanged, but editing a SerializedName value changes the
 * key the receiver sees.
 */
internal class NotificationPayloadDto(
    @SerializedName("session_id")
    val sessionId: String,

    @SerializedName("app")
    val appInfo: AppInfoDto,

    @SerializedName("sdk")
    val sdkInfo: SdkInfoDto,

    @SerializedName("placement_id")
    val placementId: String,

    @SerializedName("lifecycle_id")
    val lifecycleId: String,

    @SerializedName("waterfall_id")
    val waterfallId: String,

    @SerializedName("waterfall_result")
    val waterfall: List<InstanceResultDto>,

    @SerializedName("waterfall_position")
    val waterfallPosition: Int?,

    @SerializedName("custom_event_properties")
    val customEventProperties: Map<String, Any>,

    @SerializedName("user_properties")
    val userProperties: Map<String, Any>,

    @SerializedName("type")
    val type: String,

    @SerializedName("device")
    val device: DeviceDTO,

    @SerializedName("stats")
    val stats: Map<String, Any>,

    @SerializedName("notify_params")
    val notifyParams: Map<String, Any>,

    @SerializedName("show_details")
    val showDetails: ShowDetailsDto?,

    @SerializedName("extra_instances")
    val extraInstances: List<InstanceResultDto>,

    @SerializedName("extra_instances_type")
    val extraInstanceType: String,

    @SerializedName("instance_result_type")
    val waterfallResultType: String,

    @SerializedName("consent")
    val consentInformation: ConsentInformationDto
) {

    companion object {

        /**
         * Uses with so payload members read unqualified; inside it, names such as type and
         * userProperties refer to the payload, not to this class's constructor parameters.
         */
        fun from(notificationPayload: NotificationPayload): NotificationPayloadDto {
            with(notificationPayload) {
                // appDetails feeds both the app and sdk sections. Waterfall and extra instances
                // both pass through List.toDto, so unattempted results never appear. A null
                // notifyParams becomes an empty map, while showDetails and waterfallPosition stay
                // nullable.
                return NotificationPayloadDto(
                    sessionId = sessionId,
                    appInfo = appDetails.toAppInfoDto(),
                    sdkInfo = appDetails.toSdkInfoDto(),
                    placementId = placementId,
                    lifecycleId = loadResult.lifecycleId,
                    waterfallId = loadResult.waterfallId,
                    waterfall = loadResult.instances.toDto(),
                    waterfallPosition = loadResult.winnerInstancePosition,
                    customEventProperties = CustomEventPropertiesDto.from(loadResult.customProperties),
                    userProperties = UserPropertiesDto.from(userProperties),
                    type = type.value,
                    device = DeviceDTO.from(device),
                    stats = loadResult.stats,
                    notifyParams = loadResult.notifyParams.orEmpty(),
                    showDetails = showDetails?.toDto(),
                    extraInstances = loadResult.extraInstances.toDto(),
                    extraInstanceType = loadResult.extraInstanceType.value,
                    waterfallResultType = loadResult.waterfallType.value,
                    consentInformation = ConsentInformationDto.from(consent),
                )
            }
        }
    }
}
