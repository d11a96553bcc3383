/*
 * Keeps the app key and session id in memory and hands the partner list to the network repository,
 * so one save fills everything the debugging suite shows.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.domain.DebuggingSuiteRepository

internal class DebuggingSuiteRepositoryDefault(
    private val networkRepository: NetworkRepository,
) : DebuggingSuiteRepository {
    /**
     * Volatile, so any thread reads the value from the last save. Only save writes it, because the
     * setter is private.
     */
    @Volatile
    override var appKey: String? = null
        private set

    @Volatile
    override var sessionId: String? = null
        private set

    /**
     * Partners are not kept here; they go to networkRepository, which the report reads.
     */
    override fun save(appKey: String, sessionId: String, partners: List<Partner>) {
        this.appKey = appKey
        this.sessionId = sessionId
        networkRepository.save(partners)
    }
}
