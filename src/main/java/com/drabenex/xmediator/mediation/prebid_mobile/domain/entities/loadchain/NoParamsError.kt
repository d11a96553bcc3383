/*
 * Error link that stops the chain with InvalidConfiguration when params is null, passing any
 * non-null map to the next link.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class NoParamsError : LoadParamsError() {

    override fun isValidRule(params: Map<String, Any>?): Boolean {
        return params == null
    }

    override fun sendError(): AdapterLoadError {
        return AdapterLoadError.InvalidConfiguration
    }
}
