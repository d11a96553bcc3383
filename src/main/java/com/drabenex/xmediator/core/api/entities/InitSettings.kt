/*
 * Plain data the app passes to initialize; the two computed properties are short aliases for the
 * test and verbose flags.
 */
package com.drabenex.xmediator.core.api.entities

/**
 * How the app starts the SDK: what it knows of the user and of consent, its own version, and the
 * test and verbose-logging modes.
 */
data class InitSettings(
    val userProperties: UserProperties? = null,
    val consentInformation: ConsentInformation? = null,
    val clientVersion: String? = null,
    val isTestModeEnabled: Boolean = false,
    val isVerboseLoggingEnabled: Boolean = false,
) {
    /**
     * Aliases of the two flags, read under the shorter names test and verbose.
     */
    val test: Boolean get() = isTestModeEnabled

    val verbose: Boolean get() = isVerboseLoggingEnabled
}
