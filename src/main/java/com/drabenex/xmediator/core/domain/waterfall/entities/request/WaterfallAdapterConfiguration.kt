/*
 * Describes one waterfall instance and derives what results keep of it. impressionTimeout accepts
 * any Number, so a param of 3000, 3000L or 3000.0 gives 3000, while a string or a missing key
 * gives null.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceInformation

/**
 * One instance of a waterfall: the network class, name and params it is loaded with, its id, the
 * eCPM the back end expects of it and what to send back with the notifications.
 */
internal data class WaterfallAdapterConfiguration(
    val classname: String,
    val name: String,
    val params: Map<String, Any>,
    val id: String,
    val ecpm: Float,
    val notifyParams: Map<String, Any?>?,
) {
    /**
     * Keeps id, name, classname, ecpm and notifyParams, and drops params, which results have no
     * use for.
     */
    fun toInstanceInformation() = InternalInstanceInformation(id, name, classname, ecpm, notifyParams)
}

/**
 * How long the shown ad may take to tell its impression, when the instance's params say
 * ("impression_timeout", in milliseconds); null for no instance.
 */
internal val WaterfallAdapterConfiguration?.impressionTimeout: Long?
    get() = (this?.params?.get("impression_timeout") as? Number)?.toLong()
