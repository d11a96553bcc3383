/*
 * Plain data for a parsed waterfall, plus a tag saying which instance list a result came from.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.banner.AutorefreshTime
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

/**
 * The back end's answer to a waterfall request: the instances to try in order, those to try first
 * for a fast impression (if any), how long to wait for a better instance and from which price on
 * (Long.MAX_VALUE and -1 when it did not say), the banner's refresh time and what to send back with
 * the notifications.
 */
internal data class Waterfall(
    val id: String,
    val lifecycleId: String,
    val instances: List<WaterfallAdapterConfiguration>,
    val fastImpressionInstances: List<WaterfallAdapterConfiguration>?,
    val confidenceThreshold: Int,
    val confidenceTimeout: Long,
    val autoRefresh: AutorefreshTime,
    val notifyParams: Map<String, Any>?,
)

/**
 * Which list of the waterfall a result comes from: the regular one or the fast-impression one.
 */
enum class WaterfallType(val value: String) {
    /**
     * value holds the lowercase label of each list.
     */
    BASIC("basic"),
    FAST("fast"),
}
