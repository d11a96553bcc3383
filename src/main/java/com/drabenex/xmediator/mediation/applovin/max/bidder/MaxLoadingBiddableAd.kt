/*
 * Turns a subclass's callback-based loadAd into the suspending bids call: the load's outcome,
 * converted to a bid, resumes the waiting coroutine. A success also records its creative id and
 * network in loadInfo, which the banner adapter passes on once the bid wins.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

import com.applovin.mediation.MaxAd
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.mediation.applovin.max.toBidSuccess

/**
 * A MAX ad that bids by loading; once its bid is won, the adapter hands on the loaded ad with
 * loadInfo, which stays the default until a load succeeds and converts into a bid (stored before
 * bids() resumes). A conversion error reaches the caller as an error.
 */
abstract class MaxLoadingBiddableAd : MaxBiddableAd {
    var loadInfo = AdapterLoadInfo()
        private set

    protected abstract fun loadAd(onLoaded: (MaxAd) -> Unit, onError: (AdapterLoadError) -> Unit)

    override suspend fun bids(): Either<AdapterLoadError, MaxBidSuccess> = wrapCallback { continuation ->
        loadAd(
            { ad ->
                val bid = ad.toBidSuccess()
                // Only a priced success updates loadInfo. A negative revenue or a load error
                // leaves the earlier value in place, whether that is the default or a previous
                // success.
                if (bid is Either.Success) {
                    loadInfo = AdapterLoadInfo(creativeId = bid.value.creativeId, networkName = bid.value.networkName)
                }
                continuation.resume(bid)
            },
            { error -> continuation.resume(Either.Error(error)) },
        )
    }
}
