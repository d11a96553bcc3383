/*
 * Remembers the last AdColony initialization so callers can decide whether another one is needed.
 * isInitializedFor checks a request against the stored params, and wasInitializedWith replaces
 * them after an init.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class SingleInit {
    private var lastInitParams: AdColonyInitParams? = null

    fun getLastInitParams() = lastInitParams

    /**
     * Fails with ReInitialization if a different app id is stored. Otherwise it returns true only
     * when the stored zones cover every requested zone: stored {a,b} with request {a} gives true.
     * It returns false before any init.
     */
    fun isInitializedFor(params: AdColonyInitParams): Either<AdapterLoadError, Boolean> {
        // A previous init with another app id cannot be redone
        val otherAppInitParams = lastInitParams?.let {
            if (it.appId != params.appId) it else null
        }

        return if (otherAppInitParams != null) {
            AdapterLoadError.ReInitialization.error()
        } else {
            val allZoneIds = lastInitParams?.zoneIds
            (allZoneIds != null && allZoneIds.containsAll(params.zoneIds)).success()
        }
    }

    /**
     * Replaces the stored params rather than merging zone ids.
     */
    fun wasInitializedWith(params: AdColonyInitParams) {
        lastInitParams = params
    }
}
