/*
 * Flattens success and error into one shape with nullable fields, so Unity checks isSuccess before
 * reading the fields that case fills.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.InitResult

/**
 * [InitResult] for Unity: a success carries the session id, an error its code and message.
 */
data class InitResultDto(
    val isSuccess: Boolean,
    val sessionId: String?,
    val errorCode: Int?,
    val errorMessage: String?
)

/**
 * Without an else, a new InitResult subtype won't compile here until it is mapped.
 */
fun InitResult.toInitResultDto(): InitResultDto = when (this) {
    is InitResult.Success -> InitResultDto(true, sessionId, null, null)
    is InitResult.Error -> InitResultDto(false, null, errorCode, message)
}
