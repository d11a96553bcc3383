/*
 * Each setConsentString replaces what was decoded before; hasVendorConsent answers from the latest
 * string only.
 */
package com.drabenex.xmediator.consent.domain

/**
 * Decodes one kind of consent string and answers whether it gives a vendor consent; null while
 * no string is set.
 */
interface ConsentDecoder {
    fun hasVendorConsent(id: Int): Boolean?

    fun setConsentString(consent: String?)
}
