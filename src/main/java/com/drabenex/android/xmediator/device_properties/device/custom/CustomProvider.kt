package com.drabenex.android.xmediator.device_properties.device.custom

import android.app.Application
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.HIGH
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.LOW
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.MEDIUM
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel.UNSET
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import kotlin.Pair

/**
 * Class that provides all custom information needed to be added
 *
 * @property infoLevel initial data collection level
 */
class CustomProvider(private val infoLevel: InfoLevel = LOW) : PropertyProvider {

    private var lowMap: MutableMap<String, Any> = mutableMapOf() // low is also default
    private var mediumMap: MutableMap<String, Any> = mutableMapOf()
    private var highMap: MutableMap<String, Any> = mutableMapOf()

    /**
     * Gets custom Device info level HIGH (latest calculated values)
     */
    private fun getHighMap(infoLevel: InfoLevel): Map<String, Any> {
        return when (infoLevel) {
            HIGH ->
                highMap
            else ->
                emptyMap()
        }
    }

    /**
     * Gets custom Device info level MEDIUM (latest calculated values)
     */
    private fun getMediumMap(infoLevel: InfoLevel): Map<String, Any> {
        return when (infoLevel) {
            MEDIUM, HIGH ->
                mediumMap
            else ->
                emptyMap()
        }
    }

    /**
     * Binds a custom key-value pair to the provided level.
     * Key collisions prioritize replacing the old key with the new one
     * @param property key-value pair containing the custom information
     * @param infoLevel target information level (LOW, MEDIUM, HIGH, UNSET)
     */
    fun addProperty(property: Pair<String, Any>, infoLevel: InfoLevel = LOW) {
        when (infoLevel) {
            // UNSET entries go into the LOW map, which getInfoMap returns at every level.
            LOW, UNSET ->
                lowMap[property.first] = property.second
            MEDIUM ->
                mediumMap[property.first] = property.second
            HIGH ->
                highMap[property.first] = property.second
        }
    }

    override fun close() {
        lowMap.clear()
        mediumMap.clear()
        highMap.clear()
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        var currentLevel = infoLevel
        if (currentLevel == UNSET) {
            // UNSET resolves to the level given at construction, which defaults to LOW.
            currentLevel = this.infoLevel
        }
        // Map plus keeps the right-hand value on duplicate keys, so a level-specific entry
        // replaces a LOW entry with the same key.
        return lowMap + getMediumMap(currentLevel) + getHighMap(currentLevel)
    }

    override fun initialize(application: Application) {
        // Swaps in a new empty map, so LOW entries added before initialize are not returned
        // afterwards.
        lowMap = mutableMapOf()
    }
}
