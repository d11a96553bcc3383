/*
 * Builds a MaxConfig from a partner's init params by reusing MaxSdkFacade's validation.
 */
package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.applovin.internal.MaxSdkFacade

/**
 * What the MAX SDK is started with: the SDK key of the partner's init params.
 */
data class MaxConfig(val sdkKey: String) {
    object MaxConfigParser {
        /**
         * A validation error passes through unchanged; a valid result supplies the SDK key as it
         * is.
         */
        fun parse(params: Map<String, Any>): Either<AdapterLoadError, MaxConfig> =
            when (val sdkKey = MaxSdkFacade.validateParams(params)) {
                is Either.Error -> Either.Error(sdkKey.error)
                is Either.Success -> Either.Success(MaxConfig(sdkKey.value))
            }
    }
}
