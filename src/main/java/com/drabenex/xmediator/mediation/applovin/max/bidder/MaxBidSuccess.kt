/*
 * A bid's result: the creative, the network that served it and its eCPM.
 */
package com.drabenex.xmediator.mediation.applovin.max.bidder

data class MaxBidSuccess(val creativeId: String?, val networkName: String, val ecpm: Double)
