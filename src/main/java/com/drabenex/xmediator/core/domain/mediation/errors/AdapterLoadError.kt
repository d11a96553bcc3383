/*
 * Lists the ways a network can fail to start or load and maps each one to the public
 * InstanceError. The objects map one to one, while RequestFailed carries its three optional fields
 * over into LoadFailed.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

import com.drabenex.xmediator.core.api.entities.InstanceError

/**
 * Why a network could not start or load an ad.
 */
sealed class AdapterLoadError {
    /**
     * The instance's or partner's parameters lack a value the network needs.
     */
    object InvalidConfiguration : AdapterLoadError()

    /**
     * The network's own start failed; this maps to InitializationFailed.
     */
    object Initialization : AdapterLoadError()

    /**
     * The network was started before with parameters it cannot change.
     */
    object ReInitialization : AdapterLoadError()

    /**
     * A failure that fits no other case; this maps to Unexpected.
     */
    object Unexpected : AdapterLoadError()

    /**
     * The network's request failed: its error code, its error name or message, and the message of
     * the network it mediates, when there is one.
     */
    data class RequestFailed(
        val errorCode: Int? = null,
        val errorMessage: String? = null,
        val networkErrorMessage: String? = null,
    ) : AdapterLoadError()
}

/**
 * The error as the public load result and the back end's notifications report it.
 */
fun AdapterLoadError.toInstanceError(): InstanceError = when (this) {
    // The when is exhaustive over the sealed class, so a new subtype will not compile until it has
    // a case here.
    AdapterLoadError.InvalidConfiguration -> InstanceError.InvalidConfiguration()
    AdapterLoadError.Initialization -> InstanceError.InitializationFailed
    AdapterLoadError.ReInitialization -> InstanceError.ReinitializationUnsupported
    AdapterLoadError.Unexpected -> InstanceError.Unexpected
    is AdapterLoadError.RequestFailed -> InstanceError.LoadFailed(errorCode, errorMessage, networkErrorMessage)
}
