/*
 * Returns a new InMemoryPrebidPartnersRepository, constructed with no arguments, each time it is
 * invoked; any state it holds belongs to that instance.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.repositories.InMemoryPrebidPartnersRepository

internal object PrebidPartnersRepositoryFactory : () -> InMemoryPrebidPartnersRepository {
    override fun invoke(): InMemoryPrebidPartnersRepository = InMemoryPrebidPartnersRepository()
}
