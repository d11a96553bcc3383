/*
 * Returns a new InMemoryConsentInformationRepository on every call; this factory keeps no
 * instance.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.consent.InMemoryConsentInformationRepository

internal object ConsentRepositoryFactory {
    fun invoke(): InMemoryConsentInformationRepository {
        return InMemoryConsentInformationRepository()
    }
}
