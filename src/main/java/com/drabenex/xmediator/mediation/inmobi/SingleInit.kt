/*
 * Remembers the InMobi init params of the last recorded success, so callers can skip a repeat init
 * or reject one for another account. wasInitializedWith stores those params, and isInitializedFor
 * compares new params against them.
 */
package com.drabenex.xmediator.mediation.inmobi

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class SingleInit {
    /**
     * Null until the first recorded success.
     */
    private var lastInitParams: InMobiInitParams? = null

    /**
     * The SDK starts once, for one account: another account id is a ReInitialization error.
     * Otherwise it tells whether an init succeeded.
     */
    internal fun isInitializedFor(params: InMobiInitParams): Either<AdapterLoadError, Boolean> {
        val initParams = lastInitParams
        // With key A stored, asking for A gives success(true) and asking for B gives the error;
        // with nothing stored, any key gives success(false).
        return if (initParams != null && initParams.sdkKey != params.sdkKey) {
            error(AdapterLoadError.ReInitialization)
        } else {
            success(initParams != null)
        }
    }

    /**
     * Records the params of a successful init.
     */
    internal fun wasInitializedWith(params: InMobiInitParams) {
        lastInitParams = params
    }
}
