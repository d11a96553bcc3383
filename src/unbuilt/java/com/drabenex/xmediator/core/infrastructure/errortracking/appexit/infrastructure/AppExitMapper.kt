/*
 * Converts the platform's ApplicationExitInfo records into AppExitInfo. It maps the reason and
 * importance constants onto the module's own types, scales the timestamp and reads the trace
 * stream up to a size cap. toExitInfo calls readTrace for the trace field, and readTrace is also
 * public. A trace that cannot be read is logged and becomes null, so the rest of the record is
 * still built.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.appexit.infrastructure

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.drabenex.android.xmediator.device_properties.device.software.StackTraceFormatter
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.ExitReason
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.model.AppExitInfo
import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.model.ExitImportance
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.io.readText
import kotlin.io.use

/**
 * The limit counts String characters, not bytes of the stream.
 */
private const val MAX_TRACE_SIZE = 10_000

object AppExitMapper {

    val TAG = Category("APP-EXIT-MAPPER")

    /**
     * Returns null when the record has no trace stream or when reading throws. Both `use` blocks
     * close the reader and stream even on failure. The whole text is read into memory before the
     * cap is checked.
     */
    fun readTrace(androidExitInfo: ApplicationExitInfo): String? = try {
        androidExitInfo.traceInputStream?.use { inputStream ->
            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), 8_192).use { reader ->
                val trace = reader.readText()
                // Example: a 12,500-character trace keeps its first 10,000 characters plus the
                // 16-character "\n... [truncated]" marker, giving 10,016 characters.
                if (trace.length > MAX_TRACE_SIZE) {
                    XMediatorLogger.debug(TAG) { describeTruncation(trace) }
                    trace.take(MAX_TRACE_SIZE) + "\n... [truncated]"
                } else {
                    trace
                }
            }
        }
    } catch (e: Exception) {
        XMediatorLogger.warning(TAG) { describeTraceReadError(e) }
        null
    }

    /**
     * The builder already holds the message prefix when it is passed to StackTraceFormatter.
     */
    private fun describeTraceReadError(exception: Exception): String = StackTraceFormatter.format(
        throwable = exception,
        into = StringBuilder("Failed to read trace input stream: ")
    )

    private fun describeTruncation(trace: String): String =
        "Trace size exceeded limit, truncating from ${trace.length} to $MAX_TRACE_SIZE"

    /**
     * Fields are copied one by one. The timestamp is divided by 1000, which turns the platform's
     * milliseconds into whole seconds with truncation, for example 5,999 ms becomes 5.
     */
    fun toExitInfo(androidExitInfo: ApplicationExitInfo): AppExitInfo = AppExitInfo(
        reason = when (androidExitInfo.reason) {
            ApplicationExitInfo.REASON_ANR -> ExitReason.ANR
            ApplicationExitInfo.REASON_CRASH -> ExitReason.CRASH
            ApplicationExitInfo.REASON_CRASH_NATIVE -> ExitReason.CRASH_NATIVE
            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> ExitReason.DEPENDENCY_DIED
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> ExitReason.EXCESSIVE_RESOURCE_USAGE
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> ExitReason.INITIALIZATION_FAILURE
            ApplicationExitInfo.REASON_LOW_MEMORY -> ExitReason.LOW_MEMORY
            ApplicationExitInfo.REASON_OTHER -> ExitReason.OTHER
            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> ExitReason.PERMISSION_CHANGE
            ApplicationExitInfo.REASON_SIGNALED -> ExitReason.SIGNALED
            ApplicationExitInfo.REASON_USER_REQUESTED -> ExitReason.USER_REQUESTED
            ApplicationExitInfo.REASON_USER_STOPPED -> ExitReason.USER_STOPPED
            else -> ExitReason.UNKNOWN
        },
        timestamp = androidExitInfo.timestamp / 1000,
        description = androidExitInfo.description,
        importance = when (androidExitInfo.importance) {
            // Importance values not listed fall back to ExitImportance.UNKNOWN.
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> ExitImportance.FOREGROUND
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE -> ExitImportance.FOREGROUND_SERVICE
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING -> ExitImportance.TOP_SLEEPING
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> ExitImportance.VISIBLE
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> ExitImportance.PERCEPTIBLE
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE -> ExitImportance.CANT_SAVE_STATE
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> ExitImportance.CACHED
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> ExitImportance.SERVICE
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE -> ExitImportance.GONE
            else -> ExitImportance.UNKNOWN
        },
        status = androidExitInfo.status,
        trace = readTrace(androidExitInfo)
    )
}
