/*
 * Builds a WaterfallRepositoryDefault that calls DIComponent.waterfallApi directly, with no
 * circuit breaker around it.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault

internal object WaterfallRepositoryDefaultFactory : () -> WaterfallRepositoryDefault {
    override fun invoke(): WaterfallRepositoryDefault = WaterfallRepositoryDefault(
        api = DIComponent.waterfallApi
    )
}
