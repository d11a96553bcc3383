/*
 * Stores the whole remote configuration as one JSON string under a single preferences key and
 * reads top-level entries back from it. Reads block the calling thread until the DataStore's first
 * snapshot arrives, then parse the string into a map with Gson. Saving overwrites the stored
 * string, so keys missing from the new map are dropped. Failures are logged and reported as null
 * or false instead of being thrown.
 */
package com.drabenex.xmediator.core.infrastructure.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.domain.initialization.RemoteConfigRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.google.gson.Gson
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class DataStoreRemoteConfigRepository(private val dataStore: DataStore<Preferences>) : RemoteConfigRepository {

    private val gson = Gson()

    override fun <K> getConfig(key: String, classOf: Class<K>): K? {
        // runBlocking suspends the caller until the first emission; if nothing has been saved yet,
        // the preference is null and the method returns null.
        val configString = runBlocking {
            dataStore.data.map { preferences -> preferences[REMOTE_CONFIG_KEY] }.firstOrNull()
        } ?: return null

        var config: K? = null

        try {
            // The entry is parsed untyped, then serialized again so Gson can decode it into
            // classOf; if the key is absent, toJson(null) yields "null" and the result is null.
            val gsonMap = gson.fromJson(configString, Map::class.java)
            val configValue = gsonMap[key]
            val jsonElement = gson.toJson(configValue)
            config = gson.fromJson(jsonElement, classOf)
        } catch (e: Exception) {
            XMediatorLogger.error(Category.remoteConfig) { "An error occurred while retreiving config $key" }
        }
        return config
    }

    override fun hasKey(key: String): Boolean {
        val configString = runBlocking {
            dataStore.data.map { preferences -> preferences[REMOTE_CONFIG_KEY] }.firstOrNull()
        } ?: return false

        return try {
            val gsonMap = gson.fromJson(configString, Map::class.java)
            // Only the top-level keys are checked, so a nested key never matches.
            gsonMap.keys.contains(key)
        } catch (e: Exception) {
            XMediatorLogger.error(Category.remoteConfig) { "An error occurred while retreiving config $key" }
            false
        }
    }

    override suspend fun save(value: Map<String, *>) {
        try {
            // The map is serialized whole, replacing any earlier string rather than merging into
            // it.
            dataStore.edit { preferences ->
                preferences[REMOTE_CONFIG_KEY] = gson.toJson(value)
            }
        } catch (e: Exception) {
            XMediatorLogger.error(Category.remoteConfig) { "An error occurred while saving config" }
            XMediatorLogger.debug(Category.remoteConfig) { "exception: ${e.message}" }
        }
    }

    companion object {
        val REMOTE_CONFIG_KEY: Preferences.Key<String> = stringPreferencesKey("remoteConfig")
    }
}
