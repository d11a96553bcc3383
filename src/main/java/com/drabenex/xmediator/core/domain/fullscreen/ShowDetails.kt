package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * timeToShow is the only non-nullable timing. The rest may be null, and default to null.
 */
data class ShowDetails(
    val timeToShow: Long,
    val timeToClose: Long? = null,
    val showDelay: Long? = null,
    val showError: ShowError? = null,
    val timeToLoad: Long? = null,
    val closeForced: Boolean? = null,
    val creativeType: String? = null,
)
