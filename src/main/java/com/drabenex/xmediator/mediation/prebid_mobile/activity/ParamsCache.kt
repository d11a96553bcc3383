/*
 * Holds the loaded ads' params across the hand-off from adapter to render activity, keyed by log
 * tag.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.activity

import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileParams
import java.util.concurrent.ConcurrentHashMap

/**
 * The loaded ads' params, keyed by the adapter's log tag, for the render activity to show.
 */
internal object ParamsCache {
    /**
     * A concurrent map, so an adapter can write and the activity can read from different threads.
     */
    private val params = ConcurrentHashMap<String, PrebidMobileParams>()

    /**
     * A second add under the same key replaces the first.
     */
    fun addParams(key: String, prebidMobileParams: PrebidMobileParams) {
        params[key] = prebidMobileParams
    }

    fun removeParams(key: String) {
        params.remove(key)
    }

    fun getParams(key: String): PrebidMobileParams? = params[key]
}
