/*
 * Copies one core prebid result into the Unity form field by field, keeping a null price or error
 * as null.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.PrebidResult

/**
 * [PrebidResult] for Unity: one partner's bid made on the device (its price, or why it made none)
 * and how long it took.
 */
data class PrebidResultDto(
    val partnerName: String,
    val price: Double?,
    val latencyInMillis: Long,
    val error: String?
)

fun PrebidResult.toPrebidResultDto(): PrebidResultDto = PrebidResultDto(partnerName, price, latencyInMillis, error)
