/*
 * Merges the property maps of several providers into one flat map keyed by strings. initialize
 * must run first: it stores the given providers with the custom provider appended last, then
 * initializes each in order on Dispatchers.Default. Until then `providers` is empty, so getInfoMap
 * returns an empty map, while custom properties can still be added and read. close closes
 * whichever providers initialize stored.
 */
package com.drabenex.android.xmediator.device_properties

import android.app.Application
import com.drabenex.android.xmediator.device_properties.device.custom.CustomProvider
import com.drabenex.android.xmediator.device_properties.device.hardware.HardwareProvider
import com.drabenex.android.xmediator.device_properties.device.lifecycle.LifecycleProvider
import com.drabenex.android.xmediator.device_properties.device.memory.MemoryProvider
import com.drabenex.android.xmediator.device_properties.device.network.NetworkProvider
import com.drabenex.android.xmediator.device_properties.device.software.SoftwareProvider
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

object DeviceProperties: AutoCloseable {
    internal var providers: List<PropertyProvider> = listOf()
    private val customProvider = CustomProvider()

    /**
     * The five built-in providers. initialize does not read this list; a caller can pass it in.
     */
    val allProviders: List<PropertyProvider> = listOf(
        NetworkProvider(),
        MemoryProvider(),
        HardwareProvider(),
        SoftwareProvider(),
        LifecycleProvider(),
    )

    fun addCustomProperty(property: Pair<String, Any>, infoLevel: InfoLevel = InfoLevel.UNSET) {
        customProvider.addProperty(property, infoLevel)
    }

    override fun close() {
        providers.forEach { it.close() }
    }

    fun getCustomProperty(key: Key, infoLevel: InfoLevel = InfoLevel.UNSET): Any? {
        return customProvider.getInfoMap(infoLevel).retrieve(key, null)
    }

    fun getInfoMap(infoLevel: InfoLevel = InfoLevel.UNSET) = getProvidersMap({ true }, infoLevel)

    /**
     * Matching uses the exact runtime class, so a subclass of a listed class is left out. The
     * custom provider is included only if its class is listed.
     */
    fun getInfoMap(providers: List<KClass<out PropertyProvider>>, infoLevel: InfoLevel = InfoLevel.UNSET) =
        getProvidersMap({ providers.contains(it::class) }, infoLevel)

    /**
     * Providers are merged in list order, and putAll overwrites earlier values. A key set by the
     * custom provider, which is last, wins over the same key from any built-in provider.
     */
    private fun getProvidersMap(valid: (PropertyProvider) -> Boolean, infoLevel: InfoLevel): Map<String, Any> =
        buildMap {
            providers
                .filter(valid)
                .forEach { provider ->
                    putAll(provider.getInfoMap(infoLevel))
                }
        }

    /**
     * Each call replaces the previous list instead of adding to it. It suspends until every
     * provider has finished initializing, one after another.
     */
    suspend fun initialize(application: Application, providers: List<PropertyProvider>) {
        this.providers = providers
            .toMutableList()
            .plus(customProvider)

        withContext(Dispatchers.Default) {
            this@DeviceProperties.providers.forEach { provider ->
                provider.initialize(application)
            }
        }
    }
}
