package com.drabenex.xmediator.core.domain.mediation.errors

/**
 * Why a network could not show an ad.
 */
sealed class AdapterShowError {
    /**
     * The network's error code and error name, when it gives them.
     */
    data class ShowFailed(val adapterCode: Int? = null, val errorName: String? = null) : AdapterShowError()
}
