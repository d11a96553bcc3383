/*
 * Gson reads the waterfall response into these types: the ordered instances, the optional
 * confidence settings and the notify params. Each instance can then be turned into a
 * WaterfallAdapterConfiguration.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.google.gson.annotations.SerializedName

/**
 * The back end's answer to a waterfall request: the instances to try, in order.
 */
internal data class WaterfallResponseDTO(
    @SerializedName("waterfall_id") val waterfallId: String,
    @SerializedName("request_id") val requestId: String,
    @SerializedName("lifecycle_id") val lifecycleId: String? = null,
    @SerializedName("auto_refresh") val autoRefresh: Long,
    @SerializedName("confidence") val confidence: ConfidenceDTO?,
    @SerializedName("instances") val instances: List<InstanceDTO>,
    @SerializedName("fast_impression_instances") val fastImpressionInstances: List<InstanceDTO>? = null,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>,
)

/**
 * Threshold and timeout come as a pair: both arrive with confidence or neither does.
 */
internal data class ConfidenceDTO(
    @SerializedName("threshold") val threshold: Float,
    @SerializedName("timeout") val timeout: Long,
)

internal data class InstanceDTO(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("classname") val classname: String,
    @SerializedName("ecpm") val ecpm: Float,
    @SerializedName("params") val params: Map<String, Any>,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>?,
) {
    /**
     * The arguments are positional and reordered to classname, name, params, id, ecpm,
     * notifyParams. This follows WaterfallAdapterConfiguration's order, not this class's, so check
     * both when editing.
     */
    fun toConfiguration() = WaterfallAdapterConfiguration(classname, name, params, id, ecpm, notifyParams)
}
