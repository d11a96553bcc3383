/*
 * Maps Unity init settings onto the core InitSettings. test and verbose become the test-mode and
 * verbose-logging flags, and user properties and consent are converted only when given.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitSettings

class InitSettingsDto(
    val test: Boolean,
    val verbose: Boolean,
    val clientVersion: String?,
    @Suppress("unused") val placementIds: Array<String>?,
    val userPropertiesDto: UserPropertiesDto?,
    val consentInformationDto: ConsentInformationDto?
) {

    internal fun toInitSettings(): InitSettings =
        InitSettings(
            userProperties = userPropertiesDto?.toUserProperties(),
            consentInformation = consentInformationDto?.toConsentInformation(),
            clientVersion = clientVersion,
            isTestModeEnabled = test,
            isVerboseLoggingEnabled = verbose
        )
}
