/*
 * Reduces a core load error to an Int code and its message, the shape Unity receives.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.LoadError

/**
 * [LoadError] for Unity: its type code (request failed 0, no fill 1, already used 2) and message.
 */
data class LoadErrorDto(val type: Int, val message: String)

fun LoadError.toErrorDto(): LoadErrorDto = LoadErrorDto(
    when (this) {
        is LoadError.RequestFailed -> 0
        /**
         * NoFill and AlreadyUsed are objects, matched by equality; RequestFailed is matched by
         * type.
         */
        LoadError.NoFill -> 1
        LoadError.AlreadyUsed -> 2
    },
    message
)
