package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * Data class equality compares params by map content.
 */
internal data class InitPartner(
    val classname: String,
    val name: String,
    val params: Map<String, Any>
)
