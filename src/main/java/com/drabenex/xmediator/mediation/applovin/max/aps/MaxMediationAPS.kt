/*
 * Keeps APS bid responses in a thread-safe map keyed by slot id. popResponseFor removes the entry
 * it returns, so a second call for the same slot gets null.
 */
package com.drabenex.xmediator.mediation.applovin.max.aps

import java.util.concurrent.ConcurrentHashMap

/**
 * The Amazon Publisher Services bid responses that a MAX request takes as a local extra parameter
 * (name to response), by APS slot id; each is taken once. The APS integration that would put them
 * is not in this tree, so a request finds none.
 */
object MaxMediationAPS {
    private val responses = ConcurrentHashMap<String, Pair<String, Any>>()

    fun popResponseFor(slotId: String): Pair<String, Any>? = responses.remove(slotId)
}
