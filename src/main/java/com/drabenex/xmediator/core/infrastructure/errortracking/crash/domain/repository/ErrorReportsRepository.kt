/*
 * Storage contract for error reports: the handlers save them, and SendErrors reads them all and
 * deletes each one that was accepted.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.repository

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.model.ErrorReport

/**
 * Error reports kept on the device until they are sent.
 */
internal interface ErrorReportsRepository {
    fun save(errorReport: ErrorReport)

    fun findAll(): List<ErrorReport>

    fun delete(errorReport: ErrorReport)
}
