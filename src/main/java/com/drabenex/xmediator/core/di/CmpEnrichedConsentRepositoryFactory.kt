/*
 * Creates a LocalCMPEnrichedConsentRepository from the application context and the shared consent
 * information repository; invoke has no operator modifier, so callers must call it by name.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.consent.LocalCMPEnrichedConsentRepository

internal object CmpEnrichedConsentRepositoryFactory {
    fun invoke(): LocalCMPEnrichedConsentRepository = LocalCMPEnrichedConsentRepository(
        context = DIComponent.application,
        consentInformationRepository = DIComponent.consentRepository
    )
}
