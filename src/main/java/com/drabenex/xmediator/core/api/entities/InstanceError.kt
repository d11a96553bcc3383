/*
 * A sealed hierarchy of instance errors: each variant supplies message, and toString returns it so
 * logs show readable text.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * Why one instance of a waterfall, or the start of one network, gave no ad.
 */
sealed class InstanceError {
    /**
     * Built on each access from the variant's fields.
     */
    abstract val message: String

    /**
     * The network answered with an error: its code, its error name and any further reason.
     */
    data class LoadFailed(val adapterCode: Int? = null, val errorName: String? = null, val reason: String? = null) : InstanceError() {
        override val message: String get() = "Load failed. Adapter code: $adapterCode, error name: $errorName, reason: $reason"
    }

    /**
     * The reason text is given by whoever skipped the instance.
     */
    data class Skipped(val reason: String) : InstanceError() {
        override val message: String get() = "Skipped: $reason"
    }

    /**
     * The instance's parameters lack or misstate key.
     */
    data class InvalidConfiguration(val key: String? = null) : InstanceError() {
        /**
         * With key "appId" this reads "Invalid configuration: appId"; with a null key, just
         * "Invalid configuration".
         */
        override val message: String get() = "Invalid configuration" + (key?.let { ": $it" } ?: "")
    }

    object InvalidClassname : InstanceError() {
        override val message: String get() = "Invalid classname."
    }

    object UnsupportedType : InstanceError() {
        override val message: String get() = "Unsupported ad type."
    }

    object Timeout : InstanceError() {
        override val message: String get() = "Timeout."
    }

    object InitializationFailed : InstanceError() {
        override val message: String get() = "Initialization failed."
    }

    object InitTimeout : InstanceError() {
        override val message: String get() = "Initialization timeout."
    }

    object ReinitializationUnsupported : InstanceError() {
        override val message: String get() = "Reinitialization unsupported."
    }

    object Unexpected : InstanceError() {
        override val message: String get() = "Unexpected error."
    }

    /**
     * Interpolating an error in a string or log gives its message rather than the default data
     * class or object text.
     */
    override fun toString(): String = message
}
