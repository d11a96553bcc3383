/*
 * Base class for chain links that end a load successfully. When params hold a custom_targeting map
 * with a String under the subclass's targetKey, create builds PrebidMobileLoadParams from it.
 * Otherwise it delegates to the next link. Subclasses only choose the key and the BidAdm wrapper.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.loadchain

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.prebid_mobile.domain.BidAdm
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileLoadParams

abstract class LoadParamsSuccess : LoadParamsChain {
    abstract val targetKey: String
    /**
     * Written at the start of every create call, so a subclass's getBidAdm uses the tag of the
     * current call.
     */
    lateinit var logTag: String
    lateinit var nextCreator: LoadParamsChain

    private fun isValidParam(params: Map<String, Any>?): Boolean {
        val customTargeting = params?.get("custom_targeting") as? Map<String, Any>
        // A value under targetKey that is present but not a String makes this cast throw rather
        // than return false.
        return customTargeting?.get(targetKey) as String? != null
    }

    override fun create(
        params: Map<String, Any>?,
        isRewarded: Boolean,
        logTag: String
    ): Either<AdapterLoadError, PrebidMobileLoadParams> {
        this.logTag = logTag
        return if (isValidParam(params) && params != null) {
            val customTargeting = params["custom_targeting"] as Map<String, Any>
            // The value is read through its text, so only a case-insensitive "true" turns test
            // mode on, and a missing key gives false.
            val isTestMode = params["test"]?.toString()?.toBoolean() ?: false
            val strategy = params["vast_strategy"]?.toString() ?: ""
            val bidAdmValue = customTargeting[targetKey] as String
            success(
                PrebidMobileLoadParams(
                    getBidAdm(bidAdmValue),
                    isRewarded,
                    strategy,
                    isTestMode
                )
            )
        } else {
            nextCreator.create(params, isRewarded, logTag)
        }
    }

    override fun next(loadParamsChain: LoadParamsChain) {
        nextCreator = loadParamsChain
    }

    abstract fun getBidAdm(bidAdm: String): BidAdm

}
