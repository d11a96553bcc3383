/*
 * Tracks one holder per key under a lock and compares holders by identity, so claims and releases
 * from different threads cannot interleave.
 */
package com.drabenex.xmediator.mediation.applovin.utils

/**
 * Which instance holds each key (an ad unit id), so that only one at a time loads and shows the
 * ad MAX keeps for it.
 */
internal class MaxPreloadedAd<T> {
    private val instancesInUse = mutableMapOf<String, T>()

    /**
     * False when another instance holds the key; the same instance may claim it again.
     */
    @Synchronized
    fun addInstanceInUse(key: String, instance: T): Boolean {
        // getOrPut keeps the existing holder. If A claims "u1" it gets true; B then gets false,
        // and A again gets true. A removeInstance by B leaves A holding the key.
        val holder = instancesInUse.getOrPut(key) { instance }
        return holder === instance
    }

    /**
     * Releases the key only when this instance holds it.
     */
    @Synchronized
    fun removeInstance(key: String, instance: T) {
        if (instancesInUse[key] === instance) {
            instancesInUse.remove(key)
        }
    }
}
