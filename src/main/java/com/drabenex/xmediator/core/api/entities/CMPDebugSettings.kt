/*
 * Holds an optional debug geography; toString prints only the geography object's simple class
 * name, or null when unset.
 */
package com.drabenex.xmediator.core.api.entities

data class CMPDebugSettings(
    val cmpDebugGeography: CMPDebugGeography? = null,
) {
    override fun toString(): String {
        return "CMPDebugSettings(cmpDebugGeography=${cmpDebugGeography?.let { it::class.simpleName }})"
    }
}
