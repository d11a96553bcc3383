package com.drabenex.xmediator.mediation.levelplay

import android.content.Context

/**
 * Process-wide toggles for the LevelPlay mediation adapter (logging/diagnostics).
 * All toggles are off until [readFrom] is called.
 */
internal object LevelPlayToggles {
    /** Enable ironSource Integration Test Suite (off by default). */
    var enableIntegrationTestSuite: Boolean = false
        private set

    /** Enable verbose debug logs (off by default). */
    var enableDebugLogs: Boolean = false
        private set

    /** Use Activity context (off by default = use Application context). */
    var useActivityContext: Boolean = false
        private set

    /** Reads the toggles from the init params; the test suite is also enabled by the stored prefs flag. */
    fun readFrom(initParams: LevelPlayInitParams, context: Context) {
        // Either source turns the test suite on, so init params set to false cannot turn off a
        // stored prefs flag. Each call overwrites all three toggles.
        enableIntegrationTestSuite = initParams.enableIntegrationTestSuite || LevelPlayAdapterPrefs.isTestSuiteFlagSet(context)
        enableDebugLogs = initParams.enableDebugLogs
        useActivityContext = initParams.useActivityContext
    }
}
