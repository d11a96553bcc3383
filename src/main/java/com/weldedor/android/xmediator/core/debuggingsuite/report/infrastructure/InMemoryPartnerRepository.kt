/*
 * Keeps the most recently saved partner list in memory, starting empty. save replaces it as a
 * whole, and partners returns that same list reference.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.report.infrastructure

import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.weldedor.android.xmediator.core.debuggingsuite.report.domain.PartnerRepository

internal class InMemoryPartnerRepository : PartnerRepository {

    private var current: List<Partner> = emptyList()

    override val partners: List<Partner>
        get() = current

    override fun save(partners: List<Partner>) {
        this.current = partners
    }
}
