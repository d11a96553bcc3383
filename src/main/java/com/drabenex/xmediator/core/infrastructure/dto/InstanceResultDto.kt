/*
 * Turns internal waterfall instance results into InstanceResultDto records for tracking, and maps
 * each InstanceError to a short error string. Only attempted results become records, and only
 * failures among them carry an error string.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult

/**
 * Returns null only when both parts are null; when both are present they are joined with an
 * underscore, so code 3 and name "nofill" give "3_nofill".
 */
private fun InstanceError.LoadFailed.errorString(): String? =
    when {
        adapterCode != null && errorName != null -> "${adapterCode}_$errorName"
        adapterCode != null -> adapterCode.toString()
        else -> errorName
    }

/**
 * Latency is cut to whole milliseconds, so 1.9 ms is reported as 1; error stays null unless this
 * attempt is a Failure.
 */
private fun InternalInstanceResult.Attempted.toDto(): InstanceResultDto =
    InstanceResultDto(
        instanceId = information.id,
        instanceName = information.name,
        ecpm = information.ecpm,
        responseTime = latency.inWholeMilliseconds,
        error = (this as? InternalInstanceResult.Failure)?.trackableError(),
        notifyParams = information.notifyParams,
    )

/**
 * Results that are not Attempted are dropped, so the output can be shorter than the input; order
 * is kept.
 */
internal fun List<InternalInstanceResult>.toDto(): List<InstanceResultDto> =
    filterIsInstance<InternalInstanceResult.Attempted>().map { it.toDto() }

/**
 * A LoadFailed with neither adapter code nor error name falls back to "network".
 */
fun InstanceError.trackableError(): String =
    when (this) {
        is InstanceError.LoadFailed -> errorString() ?: "network"
        is InstanceError.Skipped -> "skipped"
        is InstanceError.InvalidConfiguration -> "config"
        InstanceError.InvalidClassname -> "classname"
        InstanceError.UnsupportedType -> "unsupported"
        InstanceError.Timeout -> "timeout"
        InstanceError.InitializationFailed -> "init"
        InstanceError.InitTimeout -> "init_timeout"
        InstanceError.ReinitializationUnsupported -> "reinit"
        InstanceError.Unexpected -> "unexpected"
    }

/**
 * Wraps the public InstanceError mapping so toDto can call it on a Failure.
 */
private fun InternalInstanceResult.Failure.trackableError(): String = error.trackableError()
