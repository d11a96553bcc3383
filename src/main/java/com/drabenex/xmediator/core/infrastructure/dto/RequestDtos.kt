/*
 * Builds the request parts that waterfall requests and error reports share: app and SDK info,
 * device, app status, user properties and consent. Each type mirrors a domain object, its from or
 * to function copies the fields across, and SerializedName fixes the JSON keys the back end reads.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.google.gson.annotations.SerializedName

internal data class AppInfoDto(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("bundle_id") val packageName: String,
    @SerializedName("version") val appVersion: String,
    @SerializedName("client_version") val clientVersion: String?,
)

/**
 * The SDK's platform and version, and each adapter's version keyed as AppDetails gives them.
 */
internal data class SdkInfoDto(
    @SerializedName("platform") val platform: String,
    @SerializedName("version") val sdkVersion: String,
    @SerializedName("adapters") val adaptersVersions: Map<String, String>,
)

/**
 * The app's package name goes out under bundle_id.
 */
internal fun AppDetails.toAppInfoDto() = AppInfoDto(appKey, packageName, appVersion, clientVersion)

internal fun AppDetails.toSdkInfoDto() = SdkInfoDto(platform, sdkVersion, adaptersVersions)

internal data class DeviceDTO(
    @SerializedName("country") val country: String,
    @SerializedName("ua") val ua: String,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("orientation") val orientation: String,
    @SerializedName("make") val make: String,
    @SerializedName("model") val model: String,
    @SerializedName("os") val os: String,
    @SerializedName("osv") val osv: String,
    @SerializedName("osvr") val osvr: String,
    @SerializedName("hwv") val hwv: String,
    @SerializedName("h") val h: Int,
    @SerializedName("w") val w: Int,
    @SerializedName("ppi") val ppi: Int,
    @SerializedName("ifa") val ifa: String,
    @SerializedName("xifa") val xifa: String,
    @SerializedName("connection_type") val connectionType: String,
    @SerializedName("memory_total") val memoryTotal: Int,
    @SerializedName("memory_free") val memoryFree: Int,
    @SerializedName("memory_threshold") val memoryThreshold: Int,
    @SerializedName("language") val language: String,
) {
    companion object {
        fun from(device: Device) = with(device) {
            // The arguments are positional and follow DeviceDTO's declaration order, so adding or
            // moving a field means changing both places.
            DeviceDTO(
                country, ua, deviceType, orientation, make, model, os, osv, osvr, hwv, h, w, ppi, ifa, xifa,
                connectionType, memoryTotal, memoryFree, memoryThreshold, language,
            )
        }
    }
}

/**
 * Lists the networks already initialized, as AppStatus reports them.
 */
internal data class AppStatusDTO(@SerializedName("initialized_networks") val initializedNetworks: List<String>) {
    companion object {
        fun from(appStatus: AppStatus) = AppStatusDTO(appStatus.initializedNetworks)
    }
}

internal object UserPropertiesDto {
    /**
     * Only the properties the app set; the custom properties keep their own keys.
     */
    fun from(userProperties: UserProperties): Map<String, Any> = buildMap {
        // A key is added only when its value is set, so a user with just an id yields {"user_id":
        // id} and nothing else.
        userProperties.userId?.let { put("user_id", it) }
        // Date.time gives epoch milliseconds, so the install date goes out as a number.
        userProperties.installDate?.let { put("install_date", it.time) }
        // An empty custom property map is left out rather than sent empty.
        if (userProperties.customProperties.all.isNotEmpty()) put("custom_properties", userProperties.customProperties.all)
    }
}

internal data class ConsentInformationDto(
    @SerializedName("has_user_consent") val hasUserConsent: Boolean?,
    @SerializedName("do_not_sell") val doNotSell: Boolean?,
    @SerializedName("is_child_directed") val isChildDirected: Boolean?,
    @SerializedName("tcf_string") val consentString: String?,
    @SerializedName("us_privacy_string") val usPrivacyString: String?,
    @SerializedName("economic_area") val economicArea: String?,
) {
    companion object {
        /**
         * The three flags come from consentInformation. The TCF and US privacy strings and the
         * economic area come from the enriched consent itself, the area as its value and null when
         * it is absent.
         */
        fun from(consent: CMPEnrichedConsent) = with(consent.consentInformation) {
            ConsentInformationDto(
                hasUserConsent, doNotSell, isChildDirected,
                consent.consentString, consent.usPrivacyString, consent.economicArea?.value,
            )
        }
    }
}
