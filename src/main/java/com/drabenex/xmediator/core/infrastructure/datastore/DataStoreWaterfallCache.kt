/*
 * Stores mediation waterfalls in a Preferences DataStore as Gson JSON, with the placement id
 * string as the key. On save, a WaterfallResponseDTO becomes a CachedWaterfallDTO: prebid partner
 * instances are dropped, confidence is flattened into two fields, and notify params pass through
 * addCacheParam. On get, the stored string is parsed back into a response with a fresh random
 * request id, and a missing or unparsable entry returns null. The list of saved placement ids is
 * shared by save calls on this instance only.
 */
package com.drabenex.xmediator.core.infrastructure.datastore

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit

import com.drabenex.xmediator.core.domain.waterfall.actions.WaterfallCache
import com.drabenex.xmediator.core.infrastructure.dto.ConfidenceDTO
import com.drabenex.xmediator.core.infrastructure.dto.WaterfallResponseDTO
import com.drabenex.xmediator.core.infrastructure.repositories.PrebidPartnersRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.google.gson.Gson

import java.util.UUID

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

@Suppress("TooGenericExceptionCaught")
internal class DataStoreWaterfallCache(
    private val dataStore: DataStore<Preferences>,
    private val prebidPartnersRepository: PrebidPartnersRepository,
) : WaterfallCache {

    private val gson = Gson()
    /**
     * Holds the placement ids saved through this instance. It lives only in memory, so a new
     * instance starts empty even when the DataStore already has entries.
     */
    private val cachedPlacementIds = mutableListOf<String>()

    override suspend fun get(placementId: String): WaterfallResponseDTO? {
        // firstOrNull takes the current snapshot of the store and stops collecting. The result is
        // null when the key is absent.
        val serializedWaterfall = dataStore.data.map { preferences ->
            val key = stringPreferencesKey(placementId)
            preferences[key]
        }.firstOrNull()

        return if (serializedWaterfall == null) {
            null
        } else {
            try {
                val cachedWaterfall = gson.fromJson(serializedWaterfall, CachedWaterfallDTO::class.java)
                cachedWaterfall.toWaterfallResponseDTO()
            } catch (e: Exception) {
                XMediatorLogger.error(Category.WaterfallCache) {
                    "An error occurred deserializing cached waterfall for placementId: $placementId"
                }
                null
            }
        }
    }

    override suspend fun save(placementId: String, waterfall: WaterfallResponseDTO) {
        // Only the first waterfall saved for a placement on this instance is written. Later saves
        // for the same id are ignored.
        if (cachedPlacementIds.contains(placementId)) {
            XMediatorLogger.info(Category.WaterfallCache) {
                "PlacementId: $placementId already saved"
            }
            return
        }
        val serializedWaterfall = waterfall.serializeWaterfall()
        XMediatorLogger.info(Category.WaterfallCache) {
            "Serialized waterfall: $serializedWaterfall"
        }
        editDataStore(placementId, serializedWaterfall)
        cachedPlacementIds.add(placementId)
        XMediatorLogger.info(Category.WaterfallCache) {
            "Save placementId: $placementId"
        }
    }

    private suspend fun editDataStore(placementId: String, serializedWaterfall: String) {
        try {
            // Any failure here is logged and swallowed, so save still goes on to record the
            // placement id.
            dataStore.edit { settings ->
                val key = stringPreferencesKey(placementId)
                settings[key] = serializedWaterfall
            }
        } catch (e: Exception) {
            XMediatorLogger.error(Category.WaterfallCache) {
                "An error occurred saving waterfall into datastore"
            }
            XMediatorLogger.debug(Category.WaterfallCache) {
                "exception: ${e.message}"
            }
        }
    }
    private fun WaterfallResponseDTO.serializeWaterfall(): String {
        val cachedWaterfall = this.toCachedWaterfall()
        return gson.toJson(cachedWaterfall)
    }

    /**
     * The prebid partner list is fetched again for each instance. Any instance whose name appears
     * in it is left out of the cached copy.
     */
    private fun WaterfallResponseDTO.toCachedWaterfall(): CachedWaterfallDTO {
        return CachedWaterfallDTO(
            waterfallId = this.waterfallId,
            autoRefresh = this.autoRefresh,
            confidenceThreshold = this.confidence?.threshold,
            confidenceTimeout = this.confidence?.timeout,
            instances = this.instances.filter { instance ->
                !prebidPartnersRepository.getPrebidPartners().contains(instance.name)
            },
            notifyParams = this.notifyParams.addCacheParam(),
        )
    }

    private fun CachedWaterfallDTO.toWaterfallResponseDTO(): WaterfallResponseDTO {
        return WaterfallResponseDTO(
            waterfallId = this.waterfallId,
            requestId = UUID.randomUUID().toString(), // the new request id
            autoRefresh = this.autoRefresh,
            confidence = if (this.confidenceTimeout != null && this.confidenceThreshold != null) {
                // Confidence is rebuilt only when both timeout and threshold were stored. If
                // either is null, the result has no confidence.
                ConfidenceDTO(
                    timeout = this.confidenceTimeout,
                    threshold = this.confidenceThreshold,
                )
            } else {
                null
            },
            instances = this.instances,
            notifyParams = this.notifyParams,
        )
    }

    override suspend fun clean() {
        XMediatorLogger.info(Category.WaterfallCache) {
            "Cleaning waterfall cache"
        }
        // Clears every key in this DataStore, not only the waterfall entries.
        dataStore.edit {
            it.clear()
        }
    }
}
