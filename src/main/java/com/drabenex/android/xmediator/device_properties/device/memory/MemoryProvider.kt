/*
 * Collects device and app memory figures into a flat key-to-value map, in three tiers chosen by an
 * InfoLevel. initialize must run first: it asks the ActivityManager to fill one MemoryInfo
 * snapshot. The low tier reads that snapshot on every later call without refreshing it. The medium
 * tier (JVM Runtime) and the high tier (Debug memory stats) are sampled fresh on each getInfoMap
 * call. close drops the snapshot, after which getInfoMap returns an empty map.
 */
package com.drabenex.android.xmediator.device_properties.device.memory

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Debug

import com.drabenex.android.xmediator.device_properties.DevicePropertiesDebugOverrider
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider

/**
 * The constructor level is only a fallback, used when getInfoMap is asked for UNSET.
 */
internal class MemoryProvider(private val infoLevel: InfoLevel = InfoLevel.LOW) : PropertyProvider {

    private var memoryInfo: ActivityManager.MemoryInfo? = ActivityManager.MemoryInfo()

    private fun getHighMemoryInfo(currentLevel: InfoLevel): Map<String, Long> {
        // Debug.MemoryInfo.getMemoryStats needs API 23, so older devices and any level below HIGH
        // get no high-tier entries.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || currentLevel.ordinal < InfoLevel.HIGH.ordinal) {
            emptyMap()
        } else {
            val debugMemory = Debug.MemoryInfo()
            Debug.getMemoryInfo(debugMemory)
            // Stats whose names getLocalKey does not know map to an empty key and are filtered
            // out; the values arrive as strings of kilobytes and are parsed before conversion.
            debugMemory.memoryStats
                .filter { it.getLocalKey().isNotEmpty() }
                .mapValues { kBytesToMB(it.value.toLong()) }
                .mapKeys { it.getLocalKey() }
        }
    }

    /**
     * Written as an extension on a map entry so the same lookup serves both filter and mapKeys;
     * the empty string marks a stat that is not reported.
     */
    private fun Map.Entry<String, Any?>.getLocalKey(): String {
        return when (this.key) {
            "summary.total-pss" -> key(Key.MEMORY_APP_USAGE)
            "summary.java-heap" -> key(Key.MEMORY_HEAP_JAVA_USAGE)
            "summary.native-heap" -> key(Key.MEMORY_HEAP_NATIVE_USAGE)
            "summary.code" -> key(Key.MEMORY_HEAP_CODE_USAGE)
            "summary.stack" -> key(Key.MEMORY_HEAP_STACK_USAGE)
            "summary.graphics" -> key(Key.MEMORY_HEAP_GRAPHIC_USAGE)
            "summary.private-other" -> key(Key.MEMORY_HEAP_OTHER_USAGE)
            "summary.system" -> key(Key.MEMORY_HEAP_SYSTEM_USAGE)
            else -> ""
        }
    }

    private fun getLowMemoryInfo(): Map<String, Any> {
        // A debug override, when set, replaces only the reported total; the free percentage below
        // still divides by the real totalMem.
        val memoryTotal = DevicePropertiesDebugOverrider.memoryTotal  ?: bytesToMB(memoryInfo!!.totalMem)
        return with(memoryInfo!!) {
            mapOf<String, Any>(
                key(Key.MEMORY_TOTAL) to memoryTotal,
                key(Key.MEMORY_FREE) to bytesToMB(availMem),
                key(Key.MEMORY_FREE_PERCENTAGE) to ((availMem.toDouble() / totalMem) * 100).toInt(),
                key(Key.MEMORY_THRESHOLD) to bytesToMB(threshold)
        )
        }
    }

    private fun getMediumMemoryInfo(currentLevel: InfoLevel): Map<String, Any> {
        return if (currentLevel.ordinal < InfoLevel.MEDIUM.ordinal)
            emptyMap()
        else
            getRuntimeMemoryInfo()
    }

    private fun getRuntimeMemoryInfo(): Map<String, Any> {
        val runtime = Runtime.getRuntime()
        return mutableMapOf<String, Any>().apply {
            with(runtime) {
                val memoryAppUsage = totalMemory() - freeMemory()
                // Share of the heap ceiling still unused: with a 256 MB maximum and 64 MB in use,
                // (256 − 64) / 256 × 100 = 75.
                val memoryAppUsagePercentage = (((maxMemory() - memoryAppUsage).toDouble() / (maxMemory())) * 100).toInt()
                this@apply[key(Key.MEMORY_APP_USAGE)] = bytesToMB(memoryAppUsage)
                this@apply[key(Key.MEMORY_APP_FREE_PERCENTAGE)] = memoryAppUsagePercentage
                this@apply[key(Key.MEMORY_APP_MAX)] = bytesToMB(maxMemory())
            }
        }
    }

    override fun close() {
        memoryInfo = null
    }

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        val currentLevel = if (infoLevel == InfoLevel.UNSET) this.infoLevel else infoLevel
        // The tiers are joined with +, so a later tier wins on a shared key: the Runtime-based
        // MEMORY_APP_USAGE is replaced by the total-pss figure when HIGH is active.
        return if (memoryInfo == null) emptyMap() else getLowMemoryInfo() + getMediumMemoryInfo(currentLevel) + getHighMemoryInfo(currentLevel)
    }

    override fun initialize(application: Application) {
        with(application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager) {
            // getMemoryInfo writes into the object passed instead of returning one, which is why
            // memoryInfo is kept as a field.
            getMemoryInfo(memoryInfo)
        }
    }
}
