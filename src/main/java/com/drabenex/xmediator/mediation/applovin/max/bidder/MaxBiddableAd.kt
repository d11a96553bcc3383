/*
 * The single bidding contract the MAX bidders share: a suspending call that yields a bid or a load
 * error.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A MAX ad that bids by loading: its bid is the loaded ad's price.
 */
interface MaxBiddableAd {
    suspend fun bids(): Either<AdapterLoadError, MaxBidSuccess>
}
