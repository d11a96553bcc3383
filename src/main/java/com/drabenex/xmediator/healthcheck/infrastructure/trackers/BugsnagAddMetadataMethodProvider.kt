/*
 * Looks up Bugsnag's addMetadata(String, String, Object) method by reflection on each invoke, so
 * callers need no compile-time link to the library; any lookup failure yields null.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import java.lang.reflect.Method

internal object BugsnagAddMetadataMethodProvider : () -> Method? {
    override fun invoke(): Method? {
        return try {
            Class.forName("com.bugsnag.android.Bugsnag").getMethod(
                "addMetadata",
                String::class.java,
                String::class.java,
                Object::class.java
            )
        } catch (e: Exception) {
            null
        }
    }
}
