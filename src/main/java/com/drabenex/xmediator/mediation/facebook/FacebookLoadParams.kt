/*
 * Parses one instance's string params into a placement id and a test flag, returning
 * InvalidConfiguration through Either instead of throwing.
 */
package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class FacebookLoadParams(
    val placementId: String,
    val isTest: Boolean,
) {
    companion object {
        /**
         * A missing or blank placement_id is an invalid configuration. test is true only for
         * "true" in any letter case.
         */
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, FacebookLoadParams> {
            val placementId = params["placement_id"]?.takeIf { it.isNotBlank() }
                ?: return error(AdapterLoadError.InvalidConfiguration)
            // For example, "True" gives true, while " true" with a leading space, or a missing
            // key, gives false.
            return success(FacebookLoadParams(placementId, params["test"].toBoolean()))
        }
    }
}
