/*
 * Wraps ConsentResolver and a CMP-enriched consent repository, choosing for each query which
 * source answers. Strings come straight from the resolver. Vendor consent and GDPR status switch
 * to repository data only when the matching toggle is on and the resolver holds no TC string;
 * otherwise the resolver's decoders and stored status are used.
 */
package com.drabenex.xmediator.consent

import com.drabenex.xmediator.consent.domain.ConsentSource
import com.drabenex.xmediator.core.domain.consent.CmpEnrichedConsentRepository
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * When a TC string is present, the CMP-enriched consent status is ignored (even if they are different).
 */
class ConsentProvider(
    private val consentResolver: ConsentResolver,
    private val cmpEnrichedConsentRepository: CmpEnrichedConsentRepository
) : ConsentSource {

    override fun getTcString() = consentResolver.tcString.get()

    /**
     * On the prioritized path every vendor id gets the same hasUserConsent value. vendorId matters
     * only on the decoder path.
     */
    override fun getTcConsent(vendorId: Int): Boolean? = getPrioritizedValue(
        ifHasUserConsentPrioritized = { cmpEnrichedConsentRepository.getEnrichedConsent().consentInformation.hasUserConsent },
        orElse = { consentResolver.tcDecoder.hasVendorConsent(vendorId) },
    )

    override fun getAcString() = consentResolver.acString.get()

    override fun getAcConsent(vendorId: Int): Boolean? = getPrioritizedValue(
        ifHasUserConsentPrioritized = { cmpEnrichedConsentRepository.getEnrichedConsent().consentInformation.hasUserConsent },
        orElse = { consentResolver.acDecoder.hasVendorConsent(vendorId) },
    )

    override fun getUsPrivacyString(): String? = consentResolver.usPrivacyString.get()

    /**
     * For example, with the toggle on, no TC string and region "eea", the result is 1. With the
     * toggle off, the resolver's value is returned, which is -1 until its first update.
     */
    override fun getGdprStatus(): Int = when {
        XMediatorToggles.gdprAppliesByEconomicAreaEnabled && consentResolver.tcString.get() == null ->
            extractGdprStatus()
        else -> consentResolver.gdprStatus.get()
    }

    // -1: unknown region, 1: inside the EEA, 0: outside the EEA
    private fun extractGdprStatus(): Int {
        // A null region returns -1 directly from inside the when. Any other non-null value except
        // exactly "eea" counts as outside, because the comparison is case-sensitive.
        val isInEEA = when (cmpEnrichedConsentRepository.getEnrichedConsent().region) {
            null -> return -1
            "eea" -> true
            else -> false
        }
        return when (isInEEA) {
            true -> 1
            false -> 0
        }
    }

    /**
     * Both choices are lambdas, so only the selected source is queried. The repository is not read
     * while a TC string exists.
     */
    private fun <T> getPrioritizedValue(
        ifHasUserConsentPrioritized: () -> T,
        orElse: () -> T,
    ): T = when {
        hasUserConsentPrioritized -> ifHasUserConsentPrioritized()
        else -> orElse()
    }

    /**
     * Recomputed on each access, so a TC string that arrives later sends subsequent queries back
     * to the decoders.
     */
    private val hasUserConsentPrioritized
        get() = XMediatorToggles.hasConsentByHasUserConsentEnabled && consentResolver.tcString.get() == null

}
