/*
 * Mirrors the core's impression data field for field for Unity, converting only the waterfall
 * result.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ImpressionData

/**
 * [ImpressionData] for Unity, with its waterfall's result as a [LoadResultDto].
 */
data class ImpressionDataDto(
    val ecpm: Float,
    val revenue: Float,
    val mediation: String,
    val adNetwork: String,
    val networkName: String,
    val subNetworkName: String?,
    val creativeId: String?,
    val adSpace: String?,
    val placementId: String,
    val waterfallResult: LoadResultDto,
    val id: String
) {
    companion object {
        fun from(impressionData: ImpressionData) = with(impressionData) {
            // Arguments are positional and several neighbours share a type (ecpm and revenue are
            // Floats, the names Strings), so a reordering here would still compile and swap
            // values.
            ImpressionDataDto(
                ecpm, revenue, mediation, adNetwork, networkName, subNetworkName, creativeId, adSpace, placementId,
                LoadResultDto.from(waterfallResult), id
            )
        }
    }
}
