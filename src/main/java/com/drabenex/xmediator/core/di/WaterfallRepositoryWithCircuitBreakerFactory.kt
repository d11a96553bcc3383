/*
 * Builds a WaterfallRepositoryDefault whose API is a WaterfallApiCircuitBreaker wrapping
 * DIComponent.waterfallApi, together with the waterfall cache, the coroutine dispatchers and the
 * circuit breaker config. The config is read once per call and bound to it, so the same value that
 * was null-checked is the one passed on.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.WaterfallApiCircuitBreaker
import com.drabenex.xmediator.core.infrastructure.repositories.WaterfallRepositoryDefault

internal object WaterfallRepositoryWithCircuitBreakerFactory : () -> WaterfallRepositoryDefault? {
    // Null when no circuit breaker configuration is available.
    override fun invoke(): WaterfallRepositoryDefault? = DIComponent.circuitBreakerConfig?.let {
        // This is the same repository type the plain waterfall factory returns; only the api
        // argument differs, so either can be used wherever a WaterfallRepositoryDefault is
        // expected.
        WaterfallRepositoryDefault(
            api = WaterfallApiCircuitBreaker(
                api = DIComponent.waterfallApi,
                cache = DIComponent.waterfallCache,
                coroutineDispatchers = DIComponent.coroutineDispatchers,
                circuitBreakerConfig = it
            )
        )
    }
}
