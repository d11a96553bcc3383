/*
 * Reduces a core show error to an Int code and its message for Unity.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * [ShowError] for Unity: its type code (show failed 0, not requested 1, loading 2, already used 3,
 * no longer available 4) and message.
 */
data class ShowErrorDto(val type: Int, val message: String)

fun ShowError.toDto(): ShowErrorDto = ShowErrorDto(
    when (this) {
        is ShowError.ShowFailed -> 0
        /**
         * ShowFailed matches by type and the rest by equality; with no else, a new ShowError case
         * won't compile until it gets a code.
         */
        ShowError.NotRequested -> 1
        ShowError.Loading -> 2
        ShowError.AlreadyUsed -> 3
        ShowError.NoLongerAvailable -> 4
    },
    message
)
