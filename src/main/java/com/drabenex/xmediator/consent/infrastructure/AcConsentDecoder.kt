/*
 * Keeps the decoded id set in a volatile field, replaced whole by each setConsentString, so a
 * reader on another thread sees either the old set or the new one.
 */
package com.drabenex.xmediator.consent.infrastructure

import com.drabenex.xmediator.consent.domain.ConsentDecoder

/**
 * Decodes Google's Additional Consent string: a version, then the ids of the ad technology
 * providers the user consented to, dot-separated ("1~7.12.35", or "2~7.12.35~dv.9.21" in version
 * 2, whose last part lists providers that were only disclosed).
 */
internal class AcConsentDecoder : ConsentDecoder {

    @Volatile
    private var consentedIds: Set<Int>? = null

    override fun hasVendorConsent(id: Int): Boolean? = consentedIds?.contains(id)

    /**
     * A null or malformed string leaves no decoded value, so vendor checks answer null.
     */
    override fun setConsentString(consent: String?) {
        val parts = consent?.split("~")
        consentedIds = if (parts == null || parts.size < 2 || parts[0].toIntOrNull() == null) {
            null
        } else {
            // For example, "1~7.x.35" gives {7, 35}, but "1~" gives an empty set, so every check
            // answers false, not null.
            parts[1].split(".").mapNotNull { it.toIntOrNull() }.toSet()
        }
    }
}
