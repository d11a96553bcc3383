/*
 * Models HTTP failures as either an unexpected error carrying its own message or a socket timeout
 * with a fixed message.
 */
package com.drabenex.xmediator.core.api.entities

sealed class HttpError {

    abstract val message: String

   data class Unexpected(
        override val message: String
    ) : HttpError() {
        override fun toString(): String {
            return "Unexpected(message=$message)"
        }
    }

    object SocketTimeout : HttpError() {
        override val message: String = "SocketTimeout"
    }
}
