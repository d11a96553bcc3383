/*
 * Parses the InMobi placement id from an instance's params into InMobiLoadParams, or returns an
 * invalid-configuration error.
 */
package com.drabenex.xmediator.mediation.inmobi

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class InMobiLoadParams(val placementId: Long) {
    companion object {
        /**
         * InMobi placement ids are numbers: a missing or non-numeric placement_id is an invalid
         * configuration.
         */
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, InMobiLoadParams> =
            params["placement_id"]?.trim()?.toLongOrNull()
                ?.let { success(InMobiLoadParams(it)) }
                ?: error(AdapterLoadError.InvalidConfiguration)
    }
}
