/*
 * Parses the network's initialization settings from an untyped map into HyprMXInitParams. It
 * returns InvalidConfiguration when distributor_id is missing, not a String, or blank. The two
 * consent flags are optional: a missing or non-Boolean value becomes null rather than an error.
 */
package com.drabenex.xmediator.mediation.hyprmx

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class HyprMXInitParams(
    val distributorId: String,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?
) {
    companion object {
        fun createFrom(params: Map<String, Any>): Either<AdapterLoadError, HyprMXInitParams> {
            // For example, "  " passes the cast but fails isNotBlank, becomes null and yields the
            // configuration error.
            val distributorId = (params["distributor_id"] as? String)?.takeIf { it.isNotBlank() }
            val hasUserConsent = params["com_drabenex_xmediator_has_user_consent"] as? Boolean
            val doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean
            return if (distributorId == null) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(HyprMXInitParams(distributorId, hasUserConsent, doNotSell))
            }
        }
    }
}
