/*
 * Remembers which init parameters HyprMX was last initialized with and decides whether a new
 * request can reuse that setup. isInitializedFor compares distributor ids and, when they match or
 * nothing is recorded, reports whether the SDK's initialization is complete. wasInitializedWith
 * records the parameters used.
 */
package com.drabenex.xmediator.mediation.hyprmx

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXState

class SingleInit {
    var lastInitParams: HyprMXInitParams? = null
        private set

    fun isInitializedFor(params: HyprMXInitParams): Either<AdapterLoadError, Boolean> {
        val initParams = lastInitParams

        // Only distributorId is compared, so differing consent flags do not count as a
        // re-initialization.
        return if (initParams == null || initParams.distributorId == params.distributorId) {
            // success(false) means the ids agree but the SDK has not reached
            // INITIALIZATION_COMPLETE yet.
            val initialized = HyprMX.getInitializationState() == HyprMXState.INITIALIZATION_COMPLETE
            success(initialized)
        } else {
            error(AdapterLoadError.ReInitialization)
        }
    }

    fun wasInitializedWith(params: HyprMXInitParams) {
        lastInitParams = params
    }
}
