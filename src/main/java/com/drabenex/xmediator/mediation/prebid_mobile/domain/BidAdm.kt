/*
 * Hides where the ad markup comes from: BidAdmFixed answers from the params, and BidAdmUrl fetches
 * it over the network.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * The source of a bid's ad markup; getAdm answers once, on the main thread.
 */
interface BidAdm {
    fun getAdm(callback: (Either<AdapterLoadError, String>) -> Unit)
}
