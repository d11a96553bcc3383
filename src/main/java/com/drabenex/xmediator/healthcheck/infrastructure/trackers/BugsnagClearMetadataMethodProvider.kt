/*
 * Looks up Bugsnag's clearMetadata(String, String) method by reflection on each invoke; a missing
 * library, class or signature is caught and returned as null.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import java.lang.reflect.Method

internal object BugsnagClearMetadataMethodProvider : () -> Method? {
    override fun invoke(): Method? {
        return try {
            Class.forName("com.bugsnag.android.Bugsnag").getMethod(
                "clearMetadata",
                String::class.java,
                String::class.java
            )
        } catch (e: Exception) {
            null
        }
    }
}
