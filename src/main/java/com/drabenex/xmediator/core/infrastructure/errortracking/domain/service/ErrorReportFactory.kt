/*
 * Builds error reports for ANR and crash events. Both public builders pass through one private
 * helper, which stamps each report with a shortened random id, the current time in seconds from
 * the injected TimeProvider, the rule's component, the live thread count, the stack trace
 * flattened to one line and the current toggle set. Callers only choose where the message and the
 * trace come from.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.service

import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.core.nowInSeconds
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorRule
import com.drabenex.xmediator.core.infrastructure.errortracking.common.toSingleLineString
import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.short
import java.util.UUID

internal class ErrorReportFactory(
    private val timeProvider: TimeProvider
) {
    /**
     * Each report gets a fresh random UUID, passed through short, as its id.
     */
    private val uuidGenerator: () -> String = { UUID.randomUUID().short() }

    /**
     * The third positional ErrorReport argument is always passed as null here. Thread.activeCount
     * is an estimate of live threads in the calling thread's group, taken at build time.
     */
    private fun errorReport(
        type: String,
        errorRule: ErrorRule,
        message: String?,
        stacktrace: Array<StackTraceElement>,
    ) = ErrorReport(
        id = uuidGenerator(),
        type = type,
        null,
        timestamp = timeProvider.nowInSeconds(),
        component = errorRule.component,
        message = message,
        threadCount = Thread.activeCount(),
        stacktrace = stacktrace.toSingleLineString(),
        toggles = XMediatorToggles.all
    )

    /**
     * An ANR has no throwable, so the caller supplies both the short message and the stack trace
     * separately.
     */
    fun buildAnrReport(
        errorRule: ErrorRule,
        shortMsg: String,
        stacktrace: Array<StackTraceElement>
    ) = errorReport(
        type = "anr",
        errorRule = errorRule,
        message = shortMsg,
        stacktrace = stacktrace
    )

    /**
     * The message is null when the throwable carries none. The trace is taken from the throwable
     * itself.
     */
    fun buildCrashReport(throwable: Throwable, errorRule: ErrorRule) = errorReport(
        type = "crash",
        errorRule = errorRule,
        message = throwable.message,
        stacktrace = throwable.stackTrace
    )

}
