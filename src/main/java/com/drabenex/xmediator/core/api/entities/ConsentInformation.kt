/*
 * Holds the consent flags an app supplies, where null on a flag means it was not set, and gives
 * the class value equality over all five properties.
 */
package com.drabenex.xmediator.core.api.entities

class ConsentInformation(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
    val isChildDirected: Boolean? = null,
    val isCMPAutomationEnabled: Boolean = false,
    val cmpDebugSettings: CMPDebugSettings? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The cast cannot fail, because the class check above has already returned false for null
        // or any other type.
        other as ConsentInformation

        if (hasUserConsent != other.hasUserConsent) return false
        if (doNotSell != other.doNotSell) return false
        if (isChildDirected != other.isChildDirected) return false
        if (isCMPAutomationEnabled != other.isCMPAutomationEnabled) return false
        if (cmpDebugSettings != other.cmpDebugSettings) return false

        return true
    }

    override fun hashCode(): Int {
        // Null properties hash to 0, so two instances that are equal under equals also share a
        // hash code.
        var result = hasUserConsent?.hashCode() ?: 0
        result = 31 * result + (doNotSell?.hashCode() ?: 0)
        result = 31 * result + (isChildDirected?.hashCode() ?: 0)
        result = 31 * result + isCMPAutomationEnabled.hashCode()
        result = 31 * result + (cmpDebugSettings?.hashCode() ?: 0)
        return result
    }
}
