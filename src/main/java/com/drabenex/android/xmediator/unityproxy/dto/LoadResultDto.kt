/*
 * Copies a core load result's two ids and its instance array into the Unity form; equality is
 * identity, as this is not a data class.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.LoadResult

/**
 * [LoadResult] for Unity: the waterfall and lifecycle ids and each instance's result; the extras
 * travel beside it.
 */
class LoadResultDto(
    val waterfallId: String,
    val lifecycleId: String,
    val instances: Array<InstanceDto>
) {
    /**
     * An array's own toString shows only its identity, so contentToString prints each instance.
     */
    override fun toString() = "LoadResultDto(waterfallId=$waterfallId, lifecycleId=$lifecycleId, instances=${instances.contentToString()})"

    companion object {
        fun from(loadResult: LoadResult) =
            LoadResultDto(loadResult.waterfallId, loadResult.lifecycleId, loadResult.toInstancesDtoArray())
    }
}
