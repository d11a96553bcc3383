package com.drabenex.xmediator.core.domain.waterfall.entities.request

/**
 * The network class, name and params of one waterfall instance.
 */
internal data class WaterfallAdapterConfiguration(
    val classname: String,
    val name: String,
    val params: Map<String, Any>,
)
