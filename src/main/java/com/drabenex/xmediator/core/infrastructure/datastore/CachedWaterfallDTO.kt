package com.drabenex.xmediator.core.infrastructure.datastore

import com.drabenex.xmediator.core.infrastructure.dto.InstanceDTO

/**
 * A waterfall as the circuit breaker keeps it, to serve while the back end is unreachable.
 */
internal data class CachedWaterfallDTO(
    val waterfallId: String,
    val autoRefresh: Long,
    val confidenceThreshold: Float?,
    val confidenceTimeout: Long?,
    val instances: List<InstanceDTO>,
    val notifyParams: Map<String, Any>,
)

/**
 * Marks the notify params of a waterfall served from the cache.
 */
internal fun Map<String, Any>.addCacheParam(): Map<String, Any> = this + ("cache" to true)
