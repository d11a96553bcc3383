/*
 * Returns a new DefaultRulesRepository on every call; it is constructed without any dependencies.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.DefaultRulesRepository

internal object RulesRepositoryFactory : () -> DefaultRulesRepository {
    override fun invoke(): DefaultRulesRepository = DefaultRulesRepository()
}
