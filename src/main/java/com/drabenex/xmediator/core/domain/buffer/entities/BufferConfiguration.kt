/*
 * Groups per-placement settings with shared concurrency and retry settings for buffering.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

internal data class BufferConfiguration(
    val placementsConfigurations: List<PlacementConfiguration>,
    val concurrency: Concurrency,
    val retry: Retry
)
