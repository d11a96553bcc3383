/*
 * Keeps the latest saved list of partner names in memory. Reads return an empty list until the
 * first save, and each save replaces the list.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

internal class InMemoryPrebidPartnersRepository : PrebidPartnersRepository {

    private var partners: List<String> = emptyList()

    override fun getPrebidPartners(): List<String> =
        partners

    override fun save(partners: List<String>) {
        this.partners = partners
    }
}
