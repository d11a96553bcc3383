/*
 * Turns an instance's params into the ironSource instance id and an optional bid payload, failing
 * with InvalidConfiguration when the id is missing.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A waterfall instance: the ironSource instance id, and the bid's ad markup when the instance won
 * the back end's auction (a bidding instance) or null (an instance loaded by its id alone).
 */
internal data class IronSourceLoadParams(val instanceId: String, val payload: String?) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, IronSourceLoadParams> {
            // The values are read as Any, since the map may also hold the consent Booleans.
            val values: Map<String, Any?> = params
            val instanceId = values["instance_id"]?.toString() ?: return error(AdapterLoadError.InvalidConfiguration)
            // A blank payload counts as none: "" or "  " becomes null, so the instance loads by id
            // alone.
            return success(IronSourceLoadParams(instanceId, values["payload"]?.toString()?.takeIf { it.isNotBlank() }))
        }
    }
}
