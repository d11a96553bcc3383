/*
 * Defines how a rule matches by class-name prefix, and the single-line stack format that reports
 * store.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

/**
 * An error belongs to `component` when one of its stack frames is in a class under `packagePrefix`.
 */
internal data class ErrorRule(val component: String, val packagePrefix: String) {
    /**
     * An empty stack never matches, and any one frame is enough to match.
     */
    fun matches(stacktrace: Array<StackTraceElement>) = stacktrace.any { it.className.startsWith(packagePrefix) }
}

/**
 * One frame a part, as the error report's `stacktrace` field reads it back (split at `|`).
 */
internal fun Array<StackTraceElement>.toSingleLineString() = joinToString("|")
