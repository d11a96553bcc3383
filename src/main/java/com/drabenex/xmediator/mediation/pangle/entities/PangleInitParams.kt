/*
 * Parses the partner's init params and fails the whole init when the app id cannot be read.
 */
package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * The partner's params: the Pangle app id (required), whether the SDK logs for debugging (only the
 * text "true", in any case, turns it on) and the consent values.
 */
internal data class PangleInitParams(val appId: String, val debug: Boolean, val consent: Consent) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, PangleInitParams> {
            // Any value is turned into text first, so a number such as 5001 becomes "5001". A
            // missing, null, empty or blank id returns InvalidConfiguration before anything else
            // is read.
            val appId = params["app_id"]?.toString()?.takeIf { it.isNotBlank() }
                ?: return error(AdapterLoadError.InvalidConfiguration)
            // toBoolean ignores case: "TRUE" gives true, while "yes", "1" or an absent key give
            // false.
            val debug = params["verbose"]?.toString()?.toBoolean() ?: false
            return success(PangleInitParams(appId, debug, Consent.createFrom(params)))
        }
    }
}
