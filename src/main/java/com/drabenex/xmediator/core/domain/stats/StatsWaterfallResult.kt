package com.drabenex.xmediator.core.domain.stats

/**
 * @param [placementId] Value that identify an advertising opportunity in the app  to request ads.
 * @param [adType] Value that identify the Ad Type.
 * @param [network] short name for an ad network
 * @param [ecpm] eCPM (Estimated Cost Per Mille) value of this result.
 * @param [latency] time it took to provide Fail or Success result
 */
internal data class StatsWaterfallResult(
    val placementId: String,
    val adType: String,
    val network: String,
    val ecpm: Float,
    val latency: Long,
)
