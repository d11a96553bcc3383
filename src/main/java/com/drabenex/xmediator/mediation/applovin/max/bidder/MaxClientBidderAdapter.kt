/*
 * Turns the outcome of a MaxBiddableAd's bids() call into a bidder response. An error passes
 * through unchanged, and a success becomes a BidderAdapterResponse priced at the reported ecpm.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse

class MaxClientBidderAdapter(
    private val ad: MaxBiddableAd,
    private val bidSlot: BidSlot,
) : BidderAdapter {

    override suspend fun getBids(): Either<AdapterLoadError, BidderAdapterResponse> {
        return when (val result = ad.bids()) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(result.value)
        }
    }

    /**
     * The ad object itself goes into bidData under "cached_ad", so the bid carries the same
     * instance that produced it. The network name serves as partnerId and also as the
     * winner_partner_id extra, and bidType is taken from the slot.
     */
    private fun success(bidSuccess: MaxBidSuccess): Either<AdapterLoadError, BidderAdapterResponse> {
        return success(
            BidderAdapterResponse(
                price = bidSuccess.ecpm,
                bidData = mapOf("cached_ad" to ad),
                returnedExtras = mapOf("winner_partner_id" to bidSuccess.networkName),
                bidType = bidSlot.bidType,
                partnerId = bidSuccess.networkName,
            )
        )
    }
}
