/*
 * Contract for a per-placement store of waterfall responses, all of whose operations suspend.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO

/**
 * The last waterfall of each placement, kept for the circuit breaker.
 */
internal interface WaterfallCache {
    /**
     * Null when nothing is stored for that placement.
     */
    suspend fun get(placementId: String): WaterfallResponseDTO?

    suspend fun save(placementId: String, waterfall: WaterfallResponseDTO)

    suspend fun clean()
}
