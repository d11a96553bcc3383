/*
 * Identifies a waterfall instance with its eCPM; notifyParams and its values may be null.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

internal data class InternalInstanceInformation(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val notifyParams: Map<String, Any?>?
)
