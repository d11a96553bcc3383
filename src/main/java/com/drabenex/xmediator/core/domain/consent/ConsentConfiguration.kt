/*
 * Narrows a CMP-enriched consent down to its user-consent and do-not-sell flags plus its economic
 * area.
 */
package com.drabenex.xmediator.core.domain.consent

class ConsentConfiguration private constructor(
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?,
    val economicArea: EconomicArea?
) {
    companion object {
        /**
         * The private constructor makes this factory the only way to build one, and it copies the
         * values unchecked.
         */
        fun from(cmpEnrichedConsent: CMPEnrichedConsent) = ConsentConfiguration(
            cmpEnrichedConsent.consentInformation.hasUserConsent,
            cmpEnrichedConsent.consentInformation.doNotSell,
            cmpEnrichedConsent.economicArea
        )
    }
}
