/*
 * One result for each mediated network's start: success, or failure with an InstanceError.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * How the start of each mediated network went.
 */
data class MediationResult(val networks: List<NetworkInitResult>)

/**
 * Each result is identified by the network's name.
 */
sealed class NetworkInitResult {
    abstract val name: String

    data class Success(override val name: String) : NetworkInitResult()

    data class Failure(override val name: String, val error: InstanceError) : NetworkInitResult()
}
