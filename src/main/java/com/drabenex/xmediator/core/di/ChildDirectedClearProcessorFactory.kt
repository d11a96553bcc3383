/*
 * Creates a ChildDirectedClearProcessorDefault, passing the shared CMP-enriched consent repository
 * from DIComponent as its consentRepository.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.ChildDirectedClearProcessorDefault

internal object ChildDirectedClearProcessorFactory {
    operator fun invoke(): ChildDirectedClearProcessorDefault = ChildDirectedClearProcessorDefault(
        consentRepository = DIComponent.cmpEnrichedConsentRepository
    )
}
