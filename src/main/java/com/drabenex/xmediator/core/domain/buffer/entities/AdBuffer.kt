/*
 * Holds what one buffered load of a placement produced, plus a mutable flag marking a placement as
 * being loaded. isFill and toResult both read resolveWaterfallResult alone; adSizeRequest and the
 * bids play no part in them.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded

/**
 * One load of a placement: its bids and the waterfall's outcome.
 */
internal data class AdBuffer(
    val adSizeRequest: Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>,
    val bidResults: BidResult,
    val placement: Placement,
    val resolveWaterfallResult: Either<WaterfallFailure, WaterfallLoaded>,
) {
    /**
     * Returns the same object as bidResults.
     */
    val bidResult: BidResult
        get() = bidResults

    /**
     * A load counts as filled only when the waterfall ended in Either.Success, whatever the bids
     * were.
     */
    val isFill: Boolean
        get() = resolveWaterfallResult is Either.Success

    /**
     * Hands back the waterfall's Either itself, with the failure or the loaded ad unchanged.
     */
    fun toResult() = resolveWaterfallResult
}

/**
 * A placement to load ahead, and whether a downloader is loading it.
 */
internal data class JobWorking(val placement: Placement, var working: Boolean = false)
