/*
 * Defines what device-property providers share: a lifecycle, visibility levels and the string keys
 * of their maps. Key and CustomKey both turn a constant into its lower-case name, and every key
 * helper returns just that string, so key(Key.MEMORY_TOTAL) gives "memory_total".
 */
package com.drabenex.android.xmediator.device_properties.domain

import android.app.Application

/**
 * One source of device information. `initialize` runs once the app is known; `getInfoMap` gives
 * the properties visible at the given level, keyed by `key(Key)`.
 */
interface PropertyProvider : AutoCloseable {
    fun initialize(application: Application)

    fun getInfoMap(infoLevel: InfoLevel): Map<String, Any>
}

/**
 * How much a caller may see: `UNSET` lets each provider use its own default level.
 */
enum class InfoLevel { UNSET, LOW, MEDIUM, HIGH }

/**
 * Renaming a constant also changes its map key, because the key is derived from the name;
 * TOTAL_CRASH, for example, is read back under "total_crash".
 */
enum class Key {
    CONNECTION_TYPE, DOWNSTREAM, UPSTREAM,
    HARDWARE_BOARD, HARDWARE_BRAND, HARDWARE_DENSITY_DPI, HARDWARE_DEVICE, HARDWARE_DISPLAY, HARDWARE_HOST,
    HARDWARE_HWD, HARDWARE_MANUFACTURER, HARDWARE_MODEL, HARDWARE_ORIENTATION, HARDWARE_PIXELS_HEIGHT,
    HARDWARE_PIXELS_WIDTH, HARDWARE_PRODUCT, HARDWARE_TAGS, HARDWARE_TYPE,
    LIFECYCLE_APP_VISIBILITY, LIFECYCLE_STATUS,
    MEMORY_APP_FREE_PERCENTAGE, MEMORY_APP_MAX, MEMORY_APP_USAGE, MEMORY_FREE, MEMORY_FREE_PERCENTAGE,
    MEMORY_HEAP_CODE_USAGE, MEMORY_HEAP_GRAPHIC_USAGE, MEMORY_HEAP_JAVA_USAGE, MEMORY_HEAP_NATIVE_USAGE,
    MEMORY_HEAP_OTHER_USAGE, MEMORY_HEAP_STACK_USAGE, MEMORY_HEAP_SYSTEM_USAGE, MEMORY_THRESHOLD, MEMORY_TOTAL,
    SOFTWARE_COUNTRY, SOFTWARE_LANGUAGE, SOFTWARE_OS_VERSION, SOFTWARE_OS_VERSION_CODENAME,
    SOFTWARE_OS_VERSION_INCREMENTAL, SOFTWARE_OS_VERSION_PREVIEW_SDK_INT, SOFTWARE_OS_VERSION_RELEASE,
    SOFTWARE_OS_VERSION_SECURITY_PATCH, SOFTWARE_USER_AGENT, TOTAL_CRASH;

    // `retrieve` looks a value up by toString(), so the map key and toString() are one string.
    override fun toString() = name.lowercase()
}

/**
 * Keys the SDK itself adds through the custom provider.
 */
enum class CustomKey {
    ADS_IFA, NETWORK_READY, ROUND_TRIP_LATENCY, SESSION_ID;

    /**
     * Same string as toString: SESSION_ID.key is "session_id".
     */
    val key: String get() = toString()

    override fun toString() = name.lowercase()
}

fun Key.key(): String = toString()

/**
 * The extension Key.key() also compiles to a static key(Key), so without this JvmName the two
 * would clash on the JVM; Java callers call keyOf instead.
 */
@JvmName("keyOf")
fun key(key: Key): String = key.toString()

/**
 * Also named keyOf, so Java sees one overloaded keyOf for both enums.
 */
@JvmName("keyOf")
fun key(key: CustomKey): String = key.toString()

/**
 * The network entry stores the constant's declared name, not lower-cased as keys are: WIFI gives
 * "connection_type" mapped to "WIFI".
 */
enum class NetworkType { UNAVAILABLE, WIFI, MOBILE_UNKNOWN, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G }

/**
 * The connection-type entry of the network provider's map.
 */
fun mapOf(networkType: NetworkType): Map<String, String> = kotlin.collections.mapOf(key(Key.CONNECTION_TYPE) to networkType.name)

enum class LifecycleStatus { UNKNOWN, CREATED, PAUSED, RESUMED }

enum class AppVisibility { FOREGROUND, BACKGROUND }
