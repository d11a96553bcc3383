/*
 * Returns a new CoroutineScope on the io dispatcher of a freshly built CoroutineDispatchers, not
 * the one in DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope

internal object ErrorHandlingScopeFactory {
    fun invoke(): CoroutineScope {
        return CoroutineScope(CoroutineDispatchers().io)
    }
}
