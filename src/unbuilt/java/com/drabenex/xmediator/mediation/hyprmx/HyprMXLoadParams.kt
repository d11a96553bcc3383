/*
 * Turns the per-ad settings map into HyprMXLoadParams, requiring a non-blank String under
 * placement_id and failing with InvalidConfiguration otherwise. The consent and do-not-sell
 * entries are read with safe casts, so absent or wrongly typed values become null.
 */
package com.drabenex.xmediator.mediation.hyprmx

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class HyprMXLoadParams(
    val placementId: String,
    val hasUserConsent: Boolean?,
    val doNotSell: Boolean?
) {
    companion object {
        fun createFrom(params: Map<String, Any>): Either<AdapterLoadError, HyprMXLoadParams> {
            // Whitespace-only ids are treated like a missing id.
            val placementId = (params["placement_id"] as? String)?.takeIf { it.isNotBlank() }
            val hasUserConsent = params["com_drabenex_xmediator_has_user_consent"] as? Boolean
            val doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean
            return if (placementId == null) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(HyprMXLoadParams(placementId, hasUserConsent, doNotSell))
            }
        }
    }
}
