/*
 * Result of resolving a waterfall: either a load result with an adapter that may be null, or an
 * HTTP error.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

internal sealed class ResolveWaterfallResult {
    data class Success(
        val loadResult: InternalLoadResult,
        val adapter: Loadable?
    ) : ResolveWaterfallResult()

    data class Failure(val httpError: HttpError) : ResolveWaterfallResult()
}
