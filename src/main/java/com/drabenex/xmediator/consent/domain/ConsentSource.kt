/*
 * Consent lookups return Boolean?, so a caller must keep null apart from false; ConsentDecoder
 * answers null while no string is set.
 */
package com.drabenex.xmediator.consent.domain

/**
 * The consent values the user's consent-management platform stored: the IAB TC string, Google's
 * Additional Consent string, whether GDPR applies (1, 0, or -1 when unknown) and the US privacy
 * string, with a vendor's consent read from each string.
 */
interface ConsentSource {
    fun getTcString(): String?

    fun getTcConsent(vendorId: Int): Boolean?

    fun getAcString(): String?

    fun getAcConsent(vendorId: Int): Boolean?

    fun getGdprStatus(): Int

    fun getUsPrivacyString(): String?
}
