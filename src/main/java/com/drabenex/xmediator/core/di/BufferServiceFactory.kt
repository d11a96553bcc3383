/*
 * Creates an AdBufferServiceDefault wired to the shared coroutine dispatchers and the application
 * context from DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.buffer.AdBufferServiceDefault

internal object BufferServiceFactory {
    operator fun invoke(): AdBufferServiceDefault {
        return AdBufferServiceDefault(
            dispatchers = DIComponent.coroutineDispatchers,
            context = DIComponent.application
        )
    }
}
