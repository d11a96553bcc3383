/*
 * Calls a reflected method with "xmediator", the key and the value. It does nothing when the
 * method is null and drops any failure.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

/**
 * Adds metadata to the app's Bugsnag client, when the app has one, by reflection.
 */
class BugsnagHelper {
    private val addMetadataMethod by lazy { BugsnagAddMetadataMethodProvider() }

    fun addMetadata(key: String, value: String?) {
        runCatching { addMetadataMethod?.invoke(null, "xmediator", key, value) }
    }
}
