/*
 * Holds what an ad load needs. It is built by passing the params down a chain of LoadParamsChain
 * links, where the first link that answers decides the result, whether that is load params or an
 * error.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.prebid_mobile.domain.BidAdm
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain.AdmLoadParams
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain.AdmUrlLoadParams
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain.DefaultError
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain.NoAdmError
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain.NoParamsError

/**
 * What a load needs: where the bid's ad markup comes from, whether the ad is rewarded, the VAST
 * media selection strategy ("medium", "high", "high_limited", else low) and test mode.
 */
class PrebidMobileLoadParams(
    val bidAdm: BidAdm,
    val isRewarded: Boolean,
    val vastStrategy: String,
    val isTestMode: Boolean,
) {
    companion object {
        /**
         * Runs a new chain for each call: no params, then the ad markup under custom_targeting's
         * bid_adm, then a URL to it under bid_adm_url, then no markup at all.
         */
        fun createFrom(
            params: Map<String, Any>?,
            isRewarded: Boolean = false,
            logTag: String,
        ): Either<AdapterLoadError, PrebidMobileLoadParams> {
            // Order matters, because each link either answers or passes the params on, so earlier
            // links win. DefaultError, the last link, is reached only when none before it answers.
            val links = listOf(NoParamsError(), AdmLoadParams(), AdmUrlLoadParams(), NoAdmError(), DefaultError())
            // Called only for its side effect of chaining each link to the one after it, for
            // example AdmLoadParams to AdmUrlLoadParams and NoAdmError to DefaultError.
            links.zipWithNext { link, next -> link.next(next) }
            // New links are built on every call, so two loads never share chain state. Evaluation
            // always starts at NoParamsError.
            return links.first().create(params, isRewarded, logTag)
        }
    }
}
