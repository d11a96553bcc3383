/*
 * Supplies a new StandardClockTimeProvider per call, constructed without arguments; uptime-based
 * time has its own factory.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.core.StandardClockTimeProvider

internal object StandardClockTimeProviderFactory : () -> StandardClockTimeProvider {
    override fun invoke(): StandardClockTimeProvider = StandardClockTimeProvider()
}
