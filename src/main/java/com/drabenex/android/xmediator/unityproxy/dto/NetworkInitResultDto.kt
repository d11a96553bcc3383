/*
 * Turns the core's mediation result into one DTO per network, in the core's order: a success has
 * no error, and a failure keeps its converted error.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult

/**
 * How one network started: its name and, when it failed, why.
 */
data class NetworkInitResultDto(
    val name: String,
    val isSuccess: Boolean,
    val error: InstanceErrorDto?
)

fun MediationResult.toMediationResultDto(): MediationResultDto =
    MediationResultDto(networks.map { it.toNetworkInitResultDto() }.toTypedArray())

/**
 * For example, networks [A succeeded, B failed] give ("A", true, null) and then ("B", false, B's
 * InstanceErrorDto).
 */
private fun NetworkInitResult.toNetworkInitResultDto(): NetworkInitResultDto = when (this) {
    is NetworkInitResult.Success -> NetworkInitResultDto(name, true, null)
    is NetworkInitResult.Failure -> NetworkInitResultDto(name, false, error.toInstanceErrorDto())
}
