package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.NetworkRepository

internal class InMemoryNetworkRepository : NetworkRepository {
    @Volatile
    override var partners: List<Partner> = emptyList()
        private set

    override fun save(partners: List<Partner>) {
        this.partners = partners
    }
}
