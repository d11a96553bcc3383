/*
 * Builds the JSON body sent for initialization from the domain InitializationRequest. The
 * companion's from copies scalar flags directly and delegates each nested part to that DTO's own
 * factory or conversion.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.google.gson.annotations.SerializedName

/**
 * Both app and sdk are derived from the same appDetails source. placement_ids is the only nullable
 * field.
 */
internal data class InitializationRequestDTO(
    @SerializedName("app") val app: AppInfoDto,
    @SerializedName("sdk") val sdk: SdkInfoDto,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("placement_ids") val placementIds: List<String>?,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("app_status") val appStatus: AppStatusDTO,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("consent") val consentInformation: ConsentInformationDto
) {
    companion object {
        /**
         * placementIds is copied with toList, and a null collection stays null. userProperties is
         * turned into a plain map by UserPropertiesDto.from.
         */
        fun from(initializationRequest: InitializationRequest) =
            InitializationRequestDTO(
                app = initializationRequest.appDetails.toAppInfoDto(),
                sdk = initializationRequest.appDetails.toSdkInfoDto(),
                test = initializationRequest.test,
                verbose = initializationRequest.verbose,
                placementIds = initializationRequest.placementIds?.toList(),
                device = DeviceDTO.from(initializationRequest.device),
                appStatus = AppStatusDTO.from(initializationRequest.appStatus),
                userProperties = UserPropertiesDto.from(initializationRequest.userProperties),
                consentInformation = ConsentInformationDto.from(initializationRequest.consent)
            )
    }
}
