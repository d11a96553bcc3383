/*
 * Creates a new CoroutineDispatchers with its default constructor on each call.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.utils.CoroutineDispatchers

internal object CoroutineDispatchersFactory {
    operator fun invoke(): CoroutineDispatchers = CoroutineDispatchers()
}
