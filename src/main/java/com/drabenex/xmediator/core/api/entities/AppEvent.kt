/*
 * Carries an app event name with optional properties. Standard events take the name from an
 * AppEventName's value and leave custom null, while custom events set custom to true.
 */
package com.drabenex.xmediator.core.api.entities

@ConsistentCopyVisibility
data class AppEvent internal constructor(val name: String, val properties: CustomProperties?, internal val custom: Boolean?) {
    companion object {
        @JvmStatic
        @JvmOverloads
        fun standard(name: AppEventName, properties: CustomProperties? = null): AppEvent {
            return AppEvent(name.value, properties, null)
        }

        @JvmStatic
        @JvmOverloads
        fun custom(name: String, properties: CustomProperties? = null): AppEvent {
            return AppEvent(name, properties, true)
        }
    }
}
