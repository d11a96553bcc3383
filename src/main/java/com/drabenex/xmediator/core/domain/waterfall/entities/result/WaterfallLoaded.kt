/*
 * Carries a loaded ad that can be swapped for a better one, and the two reasons a waterfall
 * returns no ad. The two mutable fields are volatile so that a reader on another thread sees the
 * latest swap. loadResult always stays as first delivered.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

/**
 * Told when the ad a waterfall loaded is used, so that work still improving it can stop.
 */
interface WaterfallConsumedListener {
    /**
     * Implemented by whoever builds the WaterfallLoaded and invoked through its consumed method.
     */
    fun consumed()
}

/**
 * The ad a waterfall loaded with its result. loadResult is the result it was first delivered
 * with; the waterfall may later put a better adapter and result in its place (update), until the
 * ad is consumed.
 */
class WaterfallLoaded internal constructor(
    loadable: Loadable,
    internal val loadResult: InternalLoadResult,
    private val waterfallConsumedListener: WaterfallConsumedListener,
) {
    /**
     * Starts as the constructor's loadable, and only update changes it.
     */
    @Volatile
    var mutableLoadable: Loadable = loadable
        private set

    /**
     * Starts equal to loadResult and diverges from it after an update.
     */
    @Volatile
    internal var mutableLoadResult: InternalLoadResult = loadResult
        private set

    /**
     * Writes the adapter first and then the result, as two separate volatile writes.
     */
    internal fun update(loadable: Loadable, loadResult: InternalLoadResult) {
        mutableLoadable = loadable
        mutableLoadResult = loadResult
    }

    /**
     * Only forwards to the listener given at construction; what stops is up to the listener.
     */
    fun consumed() = waterfallConsumedListener.consumed()
}

/**
 * Why a waterfall gave no ad: no instance loaded one, or the request for it failed.
 */
sealed class WaterfallFailure {
    /**
     * Carries the full pass record, so the instance failures remain available after a no fill.
     */
    internal data class NoFill(val loadResult: InternalLoadResult) : WaterfallFailure()

    /**
     * The waterfall request itself failed, so there are no instance results.
     */
    data class RequestError(val httpError: HttpError) : WaterfallFailure()
}
