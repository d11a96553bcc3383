/*
 * Turns an IAB TCF consent string into a decoded TCString with the IAB library and answers
 * per-vendor consent queries from it. The last successfully decoded value is kept in tcString, so
 * setConsentString must run before hasVendorConsent can return anything but null.
 */
package com.drabenex.xmediator.consent.infrastructure

import com.drabenex.xmediator.consent.ConsentLog
import com.drabenex.xmediator.consent.domain.ConsentDecoder
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.iabtcf.decoder.TCString
import com.iabtcf.exceptions.TCStringDecodeException

internal class TcfConsentStore : ConsentDecoder {

    private var tcString: TCString? = null

    /**
     * Returns null when no string is set, or when reading the vendor consents throws; that error
     * is logged.
     */
    override fun hasVendorConsent(id: Int): Boolean? = try {
        tcString?.vendorConsent?.contains(id)
    } catch (e: TCStringDecodeException) {
        XMediatorLogger.error(ConsentLog) { vendorConsentErrorMessage(e) }
        null
    }

    override fun setConsentString(consent: String?) {
        if (consent == null) {
            tcString = null
        } else {
            try {
                // If decoding throws, the previous tcString stays in place and the error is only
                // logged.
                tcString = TCString.decode(consent)
            } catch (e: Throwable) {
                XMediatorLogger.error(ConsentLog) { decodeErrorMessage(e, consent) }
            }
        }
    }

    private companion object {
        private fun vendorConsentErrorMessage(e: TCStringDecodeException) =
            "Error getting vendor id consent status ${e.message}"

        private fun decodeErrorMessage(e: Throwable, consent: String) =
            "Error decoding TCF consent with error ${e.message} and consent $consent"
    }
}
