package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * timeToShow is the only non-nullable timing. The rest may be null.
 */
data class ShowDetails(
    val showDelay: Long?,
    val timeToShow: Long,
    val timeToClose: Long? = null,
    val showError: ShowError? = null,
    val timeToLoad: Long?,
    val closeForced: Boolean? = null,
    val creativeType: String? = null,
)
