/*
 * Extracts the zone id needed to load one ad. It succeeds only when a zone_id entry exists and is
 * not blank, and otherwise returns an InvalidConfiguration error.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class AdColonyLoadParams(val zoneId: String) {

    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, AdColonyLoadParams> {
            return params["zone_id"]?.takeIf { it.isNotBlank() }
                ?.let { success(AdColonyLoadParams(it)) }
                ?: error(AdapterLoadError.InvalidConfiguration)
        }
    }
}
