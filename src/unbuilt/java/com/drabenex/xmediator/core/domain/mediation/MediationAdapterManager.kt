/*
 * Keeps a set of adapter class names and forwards configuration changes and app events to them by
 * reflection. registerAdapter records a name. When a toggle is on, it first checks that the class
 * loads and implements one of the two adapter interfaces. On every call, updateConfiguration and
 * trackEvent create a fresh instance of each registered class through its no-argument constructor.
 * They then pass the update or event to the instances that implement the matching interface.
 * Classes that fail to load or construct are logged and skipped.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.os.Build
import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class MediationAdapterManager {

    /**
     * This is a set, so registering the same name twice keeps one entry.
     */
    private val adapterClassNames: MutableSet<String> = mutableSetOf()
    private var currentConfiguration: String? = null

    fun registerAdapter(mediationClassname: String) {
        if (XMediatorToggles.isMediationAdapterInitValidationEnabled()) {
            // A name whose class fails to load, or that implements neither interface, is not
            // registered.
            val adapterClass = loadClass(mediationClassname) ?: return
            if (ConfigurableMediationNetwork::class.java.isAssignableFrom(adapterClass) || MediationAdapterEventTracker::class.java.isAssignableFrom(adapterClass)) {
                adapterClassNames.add(mediationClassname)
            }
        } else {
            // With validation off, names are stored unchecked. A bad name then fails with a logged
            // load error on each update or event call.
            adapterClassNames.add(mediationClassname)
        }
    }

    private fun loadClass(mediationClassName: String): Class<*>? {
        return try {
            Class.forName(mediationClassName)
        } catch (e: Exception) {
            XMediatorLogger.error(MediationLogTags.tag) { describeClassLoadError(mediationClassName, e) }
            null
        }
    }

    fun updateConfiguration(value: String?) {
        // Repeating the same value, including null after null, does nothing, so adapters see each
        // change only once.
        if (currentConfiguration != value) {
            currentConfiguration = value
            val configuration = MediationAdapterConfiguration(MediationAdapterProperty.Updated(value))
            XMediatorLogger.info(MediationLogTags.tag) { describeConfigurationUpdate(configuration, this) }
            // An instance that does not implement ConfigurableMediationNetwork becomes null here
            // and is skipped.
            adapterClassNames.map { (instantiateAdapter(it) as? ConfigurableMediationNetwork) }
                .forEach { it?.update(configuration) }
        }
    }

    fun trackEvent(event: AppEvent) {
        XMediatorLogger.info(MediationLogTags.tag) { describeTrackEvent(event, this) }
        adapterClassNames.map { instantiateAdapter(it) as? MediationAdapterEventTracker }
            .forEach { it?.trackEvent(event) }
    }

    private fun instantiateAdapter(mediationClassName: String): Any? {
        try {
            val adapterClass = loadClass(mediationClassName) ?: return null
            // Only a public constructor with no parameters is used. If there is none, the method
            // returns null without logging.
            val constructor = adapterClass.constructors.find { it.parameters.isEmpty() }

            if (constructor != null) {
                return constructor.newInstance()
            }
        } catch (e: Exception) {
            XMediatorLogger.error(MediationLogTags.tag) { describeInstantiateError(mediationClassName, e) }
        }
        return null
    }

    companion object {

        private fun describeClassLoadError(adapterClassName: String, throwable: Exception): String {
            return "Error trying to load mediation network class: $adapterClassName with error: ${throwable.stackTraceToString()}"
        }

        private fun describeConfigurationUpdate(configuration: MediationAdapterConfiguration, manager: MediationAdapterManager): String {
            return "Update configuration: $configuration for adapters: ${manager.adapterClassNames}"
        }

        private fun describeTrackEvent(event: AppEvent, manager: MediationAdapterManager): String {
            return "trackEvent: $event for adapters: ${manager.adapterClassNames}"
        }

        private fun describeInstantiateError(adapterClassName: String, throwable: Exception): String {
            return "Error trying to create mediation network: $adapterClassName with error: ${throwable.stackTraceToString()}"
        }

        private fun describeUnsupportedBuild(adapterClassName: String): String {
            return "Error trying to create mediation network: $adapterClassName. Build Version is not supported: ${Build.VERSION.SDK_INT}"
        }
    }

}
