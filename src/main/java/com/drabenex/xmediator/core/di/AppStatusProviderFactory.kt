/*
 * Creates an AppStatusProviderDefault from the shared stats repository; invoke has no operator
 * modifier, so callers must call it by name.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.providers.AppStatusProviderDefault

internal object AppStatusProviderFactory {
    fun invoke(): AppStatusProviderDefault {
        return AppStatusProviderDefault(
            statsRepository = DIComponent.statsRepository,
        )
    }
}
