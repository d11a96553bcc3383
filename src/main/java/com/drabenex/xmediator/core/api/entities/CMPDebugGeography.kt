package com.drabenex.xmediator.core.api.entities

sealed class CMPDebugGeography(val value: Int) {

    object Disabled : CMPDebugGeography(0) //Geography disabled

    object EEA : CMPDebugGeography(1) //European Economic Area

    object NotEEA : CMPDebugGeography(2) //If a country is not part of EEA use this

    object RegulatedUSState : CMPDebugGeography(3) //Location within a regulated US state

    object Other : CMPDebugGeography(4) //other

    companion object {
        /**
         * Any value outside 1 to 4, including 0 and negatives, falls back to Disabled.
         */
        fun from(value: Int) = when (value) {
            1 -> EEA
            // Both 2 and 4 map to Other.
            2, 4 -> Other
            3 -> RegulatedUSState
            else -> Disabled
        }
    }
}
