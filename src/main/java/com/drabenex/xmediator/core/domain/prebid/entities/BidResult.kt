/*
 * Holds what the bidders returned before a waterfall request and turns it into the public
 * PrebiddingResults.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.api.entities.PrebidResult
import com.drabenex.xmediator.core.api.entities.PrebiddingResults

/**
 * What the bidders said before a waterfall request: each device bidder's bid or failure, and the
 * values each back-end bidder gave, by partner name.
 */
internal data class BidResult(
    val clientBids: List<PartnerBid> = emptyList(),
    val serverParams: Map<String, Map<String, Any>> = emptyMap(),
)

/**
 * One device bidder's answer: its bid (with the key under which its bid data is kept on the
 * device), or why it made none.
 */
internal data class PartnerBid(
    val partnerName: String,
    val latency: Long,
    val response: BidderAdapterResponse? = null,
    val localParams: Map<String, String> = emptyMap(),
    val error: String? = null,
)

/**
 * Only device bids are reported, one entry per bid in the same order. The price is null for a
 * bidder that has no response, and serverParams is left out.
 */
internal fun BidResult.toPrebiddingResult() =
    PrebiddingResults(clientBids.map { PrebidResult(it.partnerName, it.response?.price, it.latency, it.error) })
