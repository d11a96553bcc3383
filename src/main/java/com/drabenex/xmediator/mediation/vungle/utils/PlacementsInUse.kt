/*
 * Tracks which adapter holds each placement id, keeping only weak references so that a
 * garbage-collected adapter no longer counts as using its placement.
 */
package com.drabenex.xmediator.mediation.vungle.utils

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class PlacementsInUse<Adapter> {

    private val registeredPlacementIds = ConcurrentHashMap<String, WeakReference<Adapter>>()

    fun isInUse(placementId: String): Boolean {
        // This is true only while an entry exists and its adapter is still reachable; cleared
        // references stay in the map until remove.
        return registeredPlacementIds[placementId]?.get() != null
    }

    fun isSameInstance(placementId: String, adapter: Adapter): Boolean {
        return registeredPlacementIds[placementId]?.get() == adapter
    }

    fun add(placementId: String, adapter: Adapter) {
        // Replaces any earlier holder of the same id.
        registeredPlacementIds[placementId] = WeakReference(adapter)
    }

    fun remove(placementId: String) {
        registeredPlacementIds.remove(placementId)
    }
}
