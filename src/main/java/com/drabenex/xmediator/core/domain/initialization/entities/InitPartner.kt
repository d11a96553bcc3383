/*
 * Maps Partner and WaterfallAdapterConfiguration to InitPartner, copying classname, name and
 * params. The client bidder variant also adds bid settings.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

internal data class InitPartner(
    val classname: String,
    val name: String,
    val params: Map<String, Any>
)

/**
 * Adds a bid_slots entry when bidConfig is non-null. Because entries on the right of + win,
 * bid_slots replaces any params entry with that key.
 */
private fun Partner.getBiddersParams(): Map<String, Any> {
    val extraInfoMap = mutableMapOf<String, Any>()
    bidConfig?.let { extraInfoMap.putAll(mapOf("bid_slots" to it)) }
    return params.toMutableMap() + extraInfoMap
}

internal fun Partner.toInitClientBidderPartner(): InitPartner {
    return InitPartner(classname, name, getBiddersParams())
}

internal fun Partner.toInitPartner(): InitPartner = InitPartner(
    classname = classname,
    name = name,
    params = params
)

internal fun WaterfallAdapterConfiguration.toInitPartner(): InitPartner = InitPartner(
    classname = classname,
    name = name,
    params = params
)
