/*
 * Identifies a placement by its ad type and placement ID.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

internal data class Placement(
    val adType: AdType,
    val placementId: String
)
