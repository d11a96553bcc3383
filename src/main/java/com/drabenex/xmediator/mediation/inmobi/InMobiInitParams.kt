/*
 * Builds InMobi start-up settings from a mediation string map, or returns an invalid-configuration
 * error if the account id is missing or blank.
 */
package com.drabenex.xmediator.mediation.inmobi

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class InMobiInitParams(
    val sdkKey: String,
    val verbose: Boolean,
) {
    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, InMobiInitParams> {
            // The return inside also exits with success. Verbose is true only for "true" in any
            // letter case, and false otherwise.
            params?.get("account_id")
                ?.takeIf { it.isNotBlank() }
                ?.also { return success(InMobiInitParams(sdkKey = it, verbose = params["verbose"].toBoolean())) }
            return error(AdapterLoadError.InvalidConfiguration)
        }
    }
}
