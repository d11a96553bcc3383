/*
 * Declares where consent comes from. ConsentInformationRepository holds the app's own settings.
 * CMPEnrichedConsentRepository adds device and back-end data to them. ChildDirectedClearProcessor
 * strips identifiers from a Device.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.domain.tracking.Device

/**
 * The consent the app set through `setConsentInformation` (or in its init settings).
 */
interface ConsentInformationRepository {
    fun get(): ConsentInformation

    fun save(consentInformation: ConsentInformation)
}

/**
 * The app's consent, enriched with the CMP strings stored on the device and the economic area the
 * back end reported.
 */
interface CMPEnrichedConsentRepository {
    /**
     * Suspending, because building the enriched consent may read stored data.
     */
    suspend fun get(): CMPEnrichedConsent
}

/**
 * Clears the device identifiers of a child-directed user.
 */
internal interface ChildDirectedClearProcessor {
    /**
     * Returns the Device to use from then on, rather than changing the one passed in.
     */
    suspend fun clearDevice(device: Device): Device
}

/**
 * The area as the back end sends it; Initialize stores its value as a plain string.
 */
data class EconomicArea(val value: String)
