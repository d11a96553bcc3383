/*
 * Creates a new UptimeClockTimeProvider per call, with no constructor arguments.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.core.UptimeClockTimeProvider

internal object UptimeClockTimeProviderFactory : () -> UptimeClockTimeProvider {
    override fun invoke(): UptimeClockTimeProvider = UptimeClockTimeProvider()
}
