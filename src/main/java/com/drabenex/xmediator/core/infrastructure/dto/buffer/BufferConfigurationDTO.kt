/*
 * Converts the buffering section into a BufferConfiguration. Each placement becomes a
 * PlacementConfiguration, parallelism becomes the Concurrency, and the retry settings become a
 * Retry.
 */
package com.drabenex.xmediator.core.infrastructure.dto.buffer

import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.Concurrency
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.entities.PlacementConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.Retry
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.google.gson.annotations.SerializedName

/**
 * The placements the back end wants loaded ahead, in the init response's `buffering`.
 */
internal data class BufferConfigurationDTO(
    @SerializedName("placements") val placements: List<BufferPlacementDTO>,
    @SerializedName("parallelism") val parallelism: Int,
    @SerializedName("retry") val retry: BufferRetryDTO?,
) {
    /**
     * With no retry object the Retry defaults apply. With one, the initial delay, limit and base
     * are passed in that order.
     */
    fun toBufferConfiguration() = BufferConfiguration(
        placementsConfigurations = placements.map { it.toPlacementConfiguration() },
        concurrency = Concurrency(parallelism),
        retry = retry?.let { Retry(it.initialDelayMillis, it.limit, it.base) } ?: Retry(),
    )
}

internal data class BufferPlacementDTO(
    @SerializedName("ad_type") val adType: String,
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("lazy_load") val isLazyLoad: Boolean,
    @SerializedName("buffer_size") val bufferSize: Int,
    @SerializedName("priority") val priority: Int,
) {
    /**
     * The ad type is matched against AdType values by their string. One that matches none throws
     * NoSuchElementException, which fails the whole toBufferConfiguration call.
     */
    fun toPlacementConfiguration() = PlacementConfiguration(
        Placement(AdType.values().first { it.value == adType }, placementId), isLazyLoad, bufferSize, priority,
    )
}

/**
 * Read only through toBufferConfiguration, which passes its three values to Retry by position.
 */
internal data class BufferRetryDTO(
    @SerializedName("initial_delay_millis") val initialDelayMillis: Long,
    @SerializedName("limit") val limit: Int,
    @SerializedName("base") val base: Int,
)
