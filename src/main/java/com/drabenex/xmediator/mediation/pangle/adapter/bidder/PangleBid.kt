/*
 * The client-side bidding step that all Pangle formats share: it suspends on the format's
 * callback-based loader, then either turns the loaded ad into a bid response or passes the load
 * error on.
 */
package com.drabenex.xmediator.mediation.pangle.adapter.bidder

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidderAdapterResponse
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.pangle.utils.PangleLoadResult

/**
 * Loads the bid slot's Pangle placement and bids the loaded ad's price. The ad stays on the device:
 * it travels in the bid's data under requestKey, the key under which the network's create methods
 * look for it in the winning instance's params.
 */
internal suspend fun <Ad : Any> bid(
    bidSlot: BidSlot,
    requestKey: String,
    load: (String, PangleLoadResult<Ad>) -> Unit,
    mediaExtraInfo: (Ad) -> Map<String, Any?>,
): Either<AdapterLoadError, BidderAdapterResponse> {
    val loaded = wrapCallback<Either<AdapterLoadError, Ad>> { continuation ->
        load(bidSlot.bidID) { continuation.resume(it) }
    }
    return when (loaded) {
        is Either.Error -> error(loaded.error)
        is Either.Success -> success(
            BidderAdapterResponse(
                price = (mediaExtraInfo(loaded.value)["price"] as? Number)?.toDouble() ?: 0.0,
                bidData = mapOf(requestKey to loaded.value),
                returnedExtras = emptyMap(),
                bidType = bidSlot.bidType,
                partnerId = "pangle",
            )
        )
    }
}
