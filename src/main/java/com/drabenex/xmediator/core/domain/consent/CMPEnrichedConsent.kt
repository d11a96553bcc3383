package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation

/**
 * Pairs the base consent information with CMP-supplied values; each of the three extra fields may
 * be null.
 */
data class CMPEnrichedConsent(
    val consentInformation: ConsentInformation,
    val consentString: String?,
    val usPrivacyString: String?,
    val economicArea: EconomicArea?
) {
    /**
     * Builds a default ConsentInformation and leaves all three CMP fields null.
     */
    constructor() : this(ConsentInformation(), null, null, null)
}
