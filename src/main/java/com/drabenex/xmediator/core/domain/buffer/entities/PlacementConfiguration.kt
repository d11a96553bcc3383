/*
 * Pairs a placement with its lazy-load flag, buffer size and priority.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

internal data class PlacementConfiguration(
    val placement: Placement,
    val isLazyLoad: Boolean,
    val bufferSize: Int,
    val priority: Int
) {
    /**
     * Reads the ad type from the wrapped placement.
     */
    val adType: AdType
        get() = placement.adType
}
