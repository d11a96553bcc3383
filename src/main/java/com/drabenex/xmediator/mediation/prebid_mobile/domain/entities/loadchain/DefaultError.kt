/*
 * Catch-all error link whose rule always matches, so it ends the chain with InvalidConfiguration
 * and never calls a next link.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class DefaultError : LoadParamsError() {

    override fun isValidRule(params: Map<String, Any>?): Boolean {
        return true
    }

    override fun sendError(): AdapterLoadError.InvalidConfiguration {
        return AdapterLoadError.InvalidConfiguration
    }
}
