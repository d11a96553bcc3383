/*
 * Parses a waterfall instance's params and fails only when no placement id is present.
 */
package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A waterfall instance's params: the Pangle placement id, handed to the SDK as it is, and the
 * consent values.
 */
internal data class PangleLoadParams(val placementId: String, val consent: Consent) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, PangleLoadParams> {
            // Only an absent or null placement_id fails. An empty or blank one passes through,
            // unlike app_id, and a number such as 123 becomes "123".
            val placementId = params["placement_id"]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            return success(PangleLoadParams(placementId, Consent.createFrom(params)))
        }
    }
}
