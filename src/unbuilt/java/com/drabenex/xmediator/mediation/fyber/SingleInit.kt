/*
 * Remembers the parameters last recorded through wasInitializedWith, so that a later
 * initialization request can be checked against them.
 */
package com.drabenex.xmediator.mediation.fyber

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.fyber.inneractive.sdk.external.InneractiveAdManager

class SingleInit {
    private var lastInitParams: FyberInitParams? = null

    fun isInitializedFor(params: FyberInitParams): Either<AdapterLoadError, Boolean> {
        // Only an earlier init with a different app id counts as a re-initialization
        val paramChangedError = lastInitParams?.let { it.appId != params.appId } ?: false
        // For example, a last app id of "a" and a new one of "b" yields ReInitialization. The same
        // id, or no earlier call, falls through to whether the SDK reports itself initialized.
        if (paramChangedError) return error(AdapterLoadError.ReInitialization)
        return success(InneractiveAdManager.wasInitialized())
    }

    fun wasInitializedWith(params: FyberInitParams) {
        lastInitParams = params
    }

    fun getLastInitParams() = lastInitParams
}
