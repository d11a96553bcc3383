/*
 * Flattens a load's per-instance waterfall results into an array of InstanceDto for Unity. Each
 * InstanceResult is mapped by its kind to a numeric result code and its own fields.
 * buildInstanceDto then copies the shared instance information (id, name, classname, ecpm)
 * alongside them. Any field a kind lacks stays null.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InstanceInformation
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadResult

/**
 * One instance of a waterfall for Unity: its result code, its information and what the load gave.
 */
data class InstanceDto(
    val result: Int,
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val successEcpm: Float?,
    val latency: Long?,
    val creativeId: String?,
    val subNetworkName: String?,
    val mediation: String?,
    val adNetwork: String?,
    val error: InstanceErrorDto?
)

/**
 * The array keeps the order of the instances list.
 */
fun LoadResult.toInstancesDtoArray(): Array<InstanceDto> = instances.map { it.toInstanceDto() }.toTypedArray()

/**
 * Codes: -1 is a failure with latency and error, 0 is a success with its ecpm as successEcpm plus
 * network details, and 1 is unused with only the information. Latency is truncated to whole
 * milliseconds, and mediation is non-null only on success.
 */
private fun InstanceResult.toInstanceDto(): InstanceDto = when (this) {
    is InstanceResult.Failure -> buildInstanceDto(
        result = -1,
        information = information,
        latency = latencyInMillis.inWholeMilliseconds,
        mediation = null,
        error = error.toInstanceErrorDto()
    )
    is InstanceResult.Success -> buildInstanceDto(
        result = 0,
        information = information,
        successEcpm = ecpm,
        latency = latencyInMillis.inWholeMilliseconds,
        creativeId = creativeId,
        subNetworkName = subNetworkName,
        mediation = mediation,
        adNetwork = adNetwork
    )
    is InstanceResult.Unused -> buildInstanceDto(result = 1, information = information, mediation = null)
}

/**
 * mediation has no default, so each caller must pass it explicitly, even as null.
 */
private fun buildInstanceDto(
    result: Int,
    information: InstanceInformation,
    successEcpm: Float? = null,
    latency: Long? = null,
    creativeId: String? = null,
    subNetworkName: String? = null,
    mediation: String?,
    adNetwork: String? = null,
    error: InstanceErrorDto? = null,
): InstanceDto = InstanceDto(
    result,
    information.id,
    information.name,
    information.classname,
    information.ecpm,
    successEcpm,
    latency,
    creativeId,
    subNetworkName,
    mediation,
    adNetwork,
    error
)
