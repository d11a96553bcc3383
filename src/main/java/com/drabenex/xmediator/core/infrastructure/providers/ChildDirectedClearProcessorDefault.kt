/*
 * Sets a Device's ifa to an empty string when the stored consent marks the user as child-directed.
 * Otherwise the device is returned untouched. Consent is read from the repository on every
 * clearDevice call.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.ChildDirectedClearProcessor
import com.drabenex.xmediator.core.domain.tracking.Device

internal class ChildDirectedClearProcessorDefault(private val consentRepository: CMPEnrichedConsentRepository) : ChildDirectedClearProcessor {

    /**
     * Only an explicit true counts as child-directed; null and false both keep the id.
     */
    private fun CMPEnrichedConsent.isChildDirected() = consentInformation.isChildDirected == true


    override suspend fun clearDevice(device: Device): Device {
        val cmpEnrichedConsent = consentRepository.get()
        // copy yields a new Device with only ifa changed; the device passed in is not modified.
        return if(cmpEnrichedConsent.isChildDirected()) device.copy(ifa = "") else device
    }

}
