/*
 * Keeps the app's consent in memory only, so each process starts from a default
 * ConsentInformation.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.api.entities.ConsentInformation

internal class InMemoryConsentInformationRepository : ConsentInformationRepository {
    /**
     * Volatile, so a save on one thread is seen by get on any other.
     */
    @Volatile
    private var consentInformation = ConsentInformation()

    override fun get() = consentInformation

    override fun save(consentInformation: ConsentInformation) {
        this.consentInformation = consentInformation
    }
}
