/*
 * Stores a read-only map of typed values, built through Builder, whose add methods overwrite an
 * existing key and return the builder for chaining. Typed getters return null when a key is
 * missing or holds another type, and build copies the map, so later builder edits never reach an
 * already built instance.
 */
package com.drabenex.xmediator.core.api.entities

class CustomProperties(
    private val properties: Map<String, Any> = emptyMap()
) {
    val all: Map<String, Any>
        get() = properties
    
    /**
     * as? yields null instead of throwing, so an Int stored under a key read through getLong gives
     * null; no numeric widening happens.
     */
    fun getInt(key: String): Int? = properties[key] as? Int

    fun getLong(key: String): Long? = properties[key] as? Long

    fun getFloat(key: String): Float? = properties[key] as? Float

    fun getDouble(key: String): Double? = properties[key] as? Double

    fun getString(key: String): String? = properties[key] as? String

    /**
     * The cast checks only that the value is a Set, because element types are erased at runtime.
     */
    fun getStringSet(key: String): Set<String>? = properties[key] as? Set<String>

    class Builder() {
        private val properties = mutableMapOf<String, Any>()

        // Seeds the builder with an existing map's entries so they can be edited before building.
        internal constructor(properties: Map<String, Any>) : this() {
            this.properties.putAll(properties)
        }

        fun addString(key: String, value: String) = apply {
            this.properties[key] = value
        }

        fun addBoolean(key: String, value: Boolean) = apply {
            this.properties[key] = value
        }

        fun addDouble(key: String, value: Double) = apply {
            this.properties[key] = value
        }

        fun addFloat(key: String, value: Float) = apply {
            this.properties[key] = value
        }

        fun addInt(key: String, value: Int) = apply {
            this.properties[key] = value
        }

        fun addLong(key: String, value: Long) = apply {
            this.properties[key] = value
        }

        fun addStringSet(key: String, value: Set<String>) = apply {
            this.properties[key] = value
        }

        fun remove(key: String) = apply {
            this.properties.remove(key)
        }

        fun build() = CustomProperties(properties.toMap())
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as CustomProperties

        return properties == other.properties
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }

    override fun toString(): String {
        return "CustomProperties[$properties]"
    }
}
