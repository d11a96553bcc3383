package com.drabenex.xmediator.core.domain.prebid.entities

/**
 * The values a server-bidding network adds to the waterfall request, by name.
 */
data class ServerBidderAdapterResponse(val params: Map<String, Any>)
