/*
 * Base class for chain links that end a load with an error. When a subclass's rule matches the
 * params, create logs and returns that subclass's error. Otherwise it passes the same arguments to
 * the next link.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileLoadParams
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile

abstract class LoadParamsError : LoadParamsChain {

    /**
     * Assigned only by next; if create falls through before next has been called, reading this
     * lateinit property throws.
     */
    lateinit var nextCreator: LoadParamsChain

    override fun create(
        params: Map<String, Any>?,
        isRewarded: Boolean,
        logTag: String
    ): Either<AdapterLoadError, PrebidMobileLoadParams> {
        return if (isValidRule(params)) {
            val adapterError = sendError()
            // The error code shown is null unless the error is RequestFailed.
            XMediatorLogger.warning(Category.prebidMobile) { "LoadParamsError with error: $adapterError - ${(adapterError as? AdapterLoadError.RequestFailed)?.errorCode}" }
            error(adapterError)
        } else {
            nextCreator.create(params, isRewarded, logTag)
        }
    }

    override fun next(loadParamsChain: LoadParamsChain) {
        nextCreator = loadParamsChain
    }

    abstract fun isValidRule(params: Map<String, Any>?): Boolean
    abstract fun sendError(): AdapterLoadError
}
