/*
 * Builds the network's init settings from string params, normalising the placement list and
 * defaulting the mediation name. Either carries the one failure case.
 */
package com.drabenex.xmediator.mediation.facebook

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class FacebookInitParams(
    val placementIds: Set<String>,
    val mediationName: String,
) {
    companion object {
        /**
         * placement_ids is a comma list, which may be missing; only a null map is an invalid
         * configuration.
         */
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, FacebookInitParams> {
            if (params == null) {
                return error(AdapterLoadError.InvalidConfiguration)
            }
            // Entries are trimmed and blanks dropped, so " a, ,b,a" gives {"a","b"}. A missing key
            // gives an empty set, and a missing mediation_name becomes "XMediator".
            val placementIds = params["placement_ids"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            return success(
                FacebookInitParams(
                    placementIds = placementIds.orEmpty().toSet(),
                    mediationName = params["mediation_name"] ?: "XMediator",
                )
            )
        }
    }
}
