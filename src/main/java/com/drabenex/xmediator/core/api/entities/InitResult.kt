/*
 * Reports SDK initialization as either success with a session id or one of three error singletons,
 * each supplying a fixed numeric code and message through getters.
 */
package com.drabenex.xmediator.core.api.entities

sealed class InitResult {
    data class Success(val sessionId: String) : InitResult()
    /**
     * Codes 1, 2 and 3 belong to RequestFailed, ReInit and AppDisabled in that order.
     */
    sealed class Error : InitResult() {
        abstract val errorCode: Int
        abstract val message: String

        object RequestFailed : Error() {
            override val errorCode: Int
                get() = 1
            override val message: String
                get() = "Initialization request failed."
        }

        object ReInit : Error() {
            override val errorCode: Int
                get() = 2
            override val message: String
                get() = "SDK already initialized."
        }

        object AppDisabled : Error() {
            override val errorCode: Int
                get() = 3
            override val message: String
                get() = "Application disabled."
        }
    }
}
