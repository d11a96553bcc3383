package com.drabenex.xmediator.core.domain.fullscreen.listeners

/**
 * What a network tells of an ad it loaded: the creative's id, the name of the network that served
 * it (a mediating network names the one below it), and extra values it returned.
 */
data class AdapterLoadInfo(
    val creativeId: String? = null,
    val networkName: String? = null,
    val returnedExtras: Map<String, Any?> = emptyMap(),
)
