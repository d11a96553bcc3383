package com.drabenex.xmediator.core.api.entities

/**
 * Represents the possible errors that can be encountered while attempting to load an ad.
 *
 * This sealed class is used to capture and convey specific error conditions
 * that may occur during the loading process, such as network failures,
 * 'no fill' responses from ad networks, or instances where an ad has already been used.
 */
sealed class LoadError {
    data class RequestFailed(val httpError: HttpError) : LoadError() {
        /**
         * Embeds the wrapped HttpError message, so the cause appears in the same string.
         */
        override val message: String get() = "Request failed. Http error: ${httpError.message}"
    }

    object NoFill : LoadError() {
        override val message: String get() = "Request no fill."
    }

    object AlreadyUsed : LoadError() {
        override val message: String get() = "Already used."
    }

    abstract val message: String

    /**
     * Interpolating or logging a LoadError prints its message text rather than the default object
     * form.
     */
    override fun toString(): String = message
}
