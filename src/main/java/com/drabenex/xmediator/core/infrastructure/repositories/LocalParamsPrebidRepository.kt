/*
 * Process-wide store that holds a parameter map under a random UUID key. store returns a one-entry
 * map naming that key. getAndForget merges extraData into the stored map and removes the entry, so
 * each key yields its stored values once.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object LocalParamsPrebidRepository {

    const val LOCAL_PARAMS_ID_KEY = "local_params_id"
    private val localParams = ConcurrentHashMap<String, Map<String, Any>>()

    private fun getUniqueKey(): String = UUID.randomUUID().toString()

    fun getAndForget(key: String, extraData: Map<String, Any> = emptyMap()): Map<String, Any> {
        val localParams = localParams[key]
        // On a key clash the value from extraData wins. An unknown or already used key yields only
        // extraData.
        val finalParams = (localParams ?: emptyMap()) + extraData
        this.localParams.remove(key)
        return finalParams
    }

    fun store(value: Map<String, Any>): Map<String, String> {
        val uniqueKey = getUniqueKey()
        localParams[uniqueKey] = value
        return mapOf(LOCAL_PARAMS_ID_KEY to uniqueKey)
    }
}
