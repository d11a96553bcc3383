/*
 * Contract for one step of the chain built by PrebidMobileLoadParams.createFrom. next() is called
 * once per link during assembly, and create() then runs from the first link with params that may
 * be null.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileLoadParams

/**
 * One link of the chain that turns a waterfall instance's params into load params: it answers
 * or hands the params to the link set through next().
 */
interface LoadParamsChain {
    fun create(params: Map<String, Any>?, isRewarded: Boolean, logTag: String): Either<AdapterLoadError, PrebidMobileLoadParams>

    fun next(loadParamsChain: LoadParamsChain)
}
