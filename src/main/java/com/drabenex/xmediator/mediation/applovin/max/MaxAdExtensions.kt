/*
 * Turns a MAX ad's per-impression revenue into the eCPM and bid that the bidders use, and builds
 * short log descriptions of ads and errors.
 */
package com.drabenex.xmediator.mediation.applovin.max

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.max.bidder.MaxBidSuccess

/**
 * The ad's eCPM: MAX reports the revenue of one impression.
 */
fun MaxAd.getEcpm(): Double = revenue * 1000

/**
 * A loaded ad as a bid. MAX reports a negative revenue when it does not know it, and an ad
 * without a price cannot bid.
 */
fun MaxAd.toBidSuccess(): Either<AdapterLoadError, MaxBidSuccess> =
    if (revenue < 0) {
        // A revenue below zero becomes RequestFailed naming the ad's network, so that load yields
        // no bid. A revenue of exactly zero still bids.
        Either.Error(AdapterLoadError.RequestFailed(errorMessage = "unknown revenue", networkErrorMessage = networkName))
    } else {
        // For example, a revenue of 0.0025 bids at an eCPM of 2.5.
        Either.Success(MaxBidSuccess(creativeId, networkName, getEcpm()))
    }

fun MaxAd.x3mDescription(): String = "{ network: $networkName, creative id: $creativeId, ecpm: ${getEcpm()} }"

fun MaxError.x3mDescription(): String = "{ code: $code, message: $message, network message: $mediatedNetworkErrorMessage }"
