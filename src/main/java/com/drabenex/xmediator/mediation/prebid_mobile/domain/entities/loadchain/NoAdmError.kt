/*
 * Error link that fails the load with RequestFailed when custom_targeting is missing or lacks
 * either bid_adm or bid_adm_url. Only params holding both keys pass on.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class NoAdmError : LoadParamsError() {

    override fun isValidRule(params: Map<String, Any>?): Boolean {
        val customTargeting = params?.get("custom_targeting") as? Map<String, Any>
        val admValue: String? = customTargeting?.get("bid_adm") as String?
        val admUrlValue = customTargeting?.get("bid_adm_url")
        // For example, custom_targeting holding only bid_adm matches here and stops the chain.
        return customTargeting == null || admValue == null || admUrlValue == null
    }

    override fun sendError(): AdapterLoadError {
        return AdapterLoadError.RequestFailed(100100)
    }
}
