package com.drabenex.xmediator.core.api.entities

/**
 * What one load did: the waterfall it ran, what each instance gave, and extras that describe it.
 */
data class LoadResult(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: List<InstanceResult>,
    val extras: Map<String, Any>,
) {
    /**
     * The instance whose ad was loaded, or null when none was.
     */
    fun successResultOrNull(): InstanceResult.Success? =
        instances.firstNotNullOfOrNull { it as? InstanceResult.Success }
}
