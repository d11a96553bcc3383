/*
 * Carries consent flags both ways between Unity and the core ConsentInformation, converting nested
 * CMP debug settings through CMPDebugSettingDto whenever they are present.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ConsentInformation

class ConsentInformationDto(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
    val isCMPAutomationEnabled: Boolean?,
    val cmpDebugSettingDto: CMPDebugSettingDto?
) {

    companion object {
        /**
         * Absent core debug settings stay null in the DTO.
         */
        internal fun from(consentInformation: ConsentInformation): ConsentInformationDto =
            ConsentInformationDto(
                hasUserConsent = consentInformation.hasUserConsent,
                doNotSell = consentInformation.doNotSell,
                isChildDirected = consentInformation.isChildDirected,
                isCMPAutomationEnabled = consentInformation.isCMPAutomationEnabled,
                cmpDebugSettingDto = consentInformation.cmpDebugSettings?.let { CMPDebugSettingDto.from(it) }
            )
    }

    /**
     * The nullable flags pass through unchanged, but a null isCMPAutomationEnabled becomes false.
     * So a DTO holding null comes back as false after a round trip through the core type.
     */
    internal fun toConsentInformation() = ConsentInformation(
        hasUserConsent = hasUserConsent,
        doNotSell = doNotSell,
        isChildDirected = isChildDirected,
        isCMPAutomationEnabled = isCMPAutomationEnabled ?: false,
        cmpDebugSettings = cmpDebugSettingDto?.toCMPDebugSettings()
    )
}
