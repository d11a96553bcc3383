/*
 * Creates a fresh StatsRepositoryDefault on each invocation; its constructor takes no
 * dependencies.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault

internal object StatsRepositoryFactory : () -> StatsRepositoryDefault {
    override fun invoke(): StatsRepositoryDefault = StatsRepositoryDefault()
}
