/*
 * Each show error variant supplies message, and toString returns it.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * Why an ad could not be shown.
 */
sealed class ShowError {
    /**
     * Built on each access.
     */
    abstract val message: String

    /**
     * The network failed to show the ad; its code and error name, when it gives them.
     */
    data class ShowFailed(val adapterCode: Int? = null, val errorName: String? = null) : ShowError() {
        /**
         * Either part may be null, and it then prints as "null" in the message.
         */
        override val message: String get() = "Show failed. Adapter code: $adapterCode, error name: $errorName"
    }

    object NotRequested : ShowError() {
        override val message: String get() = "Not requested."
    }

    object Loading : ShowError() {
        override val message: String get() = "Loading."
    }

    object AlreadyUsed : ShowError() {
        override val message: String get() = "Already used."
    }

    object NoLongerAvailable : ShowError() {
        override val message: String get() = "No longer available."
    }

    /**
     * Interpolation and logs show the message.
     */
    override fun toString(): String = message
}
