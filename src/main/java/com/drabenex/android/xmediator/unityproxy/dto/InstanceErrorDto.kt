/*
 * Flattens a core InstanceError into an InstanceErrorDto with a numeric type code and message,
 * plus fields that only some subtypes carry. Each helper checks the subtype and returns null
 * otherwise. adapterCode, errorName and reason are set only for LoadFailed,
 * invalidConfigurationKey only for InvalidConfiguration, and skippedReason only for Skipped.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InstanceError

/**
 * [InstanceError] for Unity: its type code and message, and the fields of the subtype that has them.
 */
data class InstanceErrorDto(
    val type: Int,
    val message: String,
    val adapterCode: Int?,
    val errorName: String?,
    val reason: String?,
    val invalidConfigurationKey: String?,
    val skippedReason: String?
)

/**
 * This takes only LoadFailed's reason; a Skipped error's reason goes to skippedReason instead.
 */
private fun InstanceError.toErrorReason(): String? = when (this) {
    is InstanceError.LoadFailed -> reason
    else -> null
}

fun InstanceError.toInstanceErrorDto(): InstanceErrorDto = InstanceErrorDto(
    toErrorType(),
    message,
    toAdapterCode(),
    toErrorName(),
    toErrorReason(),
    toInvalidConfigurationKey(),
    toSkippedReason()
)

private fun InstanceError.toAdapterCode(): Int? = when (this) {
    is InstanceError.LoadFailed -> adapterCode
    else -> null
}

private fun InstanceError.toErrorName(): String? = when (this) {
    is InstanceError.LoadFailed -> errorName
    else -> null
}

private fun InstanceError.toSkippedReason(): String? = when (this) {
    is InstanceError.Skipped -> reason
    else -> null
}

private fun InstanceError.toInvalidConfigurationKey(): String? = when (this) {
    is InstanceError.InvalidConfiguration -> key
    else -> null
}

/**
 * Codes are fixed per subtype rather than following the listed order; for example, Timeout gives 2
 * and UnsupportedType gives 7. Unexpected and any unlisted subtype both give 9.
 */
private fun InstanceError.toErrorType(): Int = when (this) {
    is InstanceError.LoadFailed -> 0
    InstanceError.InitTimeout -> 1
    InstanceError.InitializationFailed -> 3
    InstanceError.InvalidClassname -> 4
    is InstanceError.InvalidConfiguration -> 5
    InstanceError.ReinitializationUnsupported -> 6
    is InstanceError.Skipped -> 8
    InstanceError.Timeout -> 2
    InstanceError.Unexpected -> 9
    InstanceError.UnsupportedType -> 7
    else -> 9
}
