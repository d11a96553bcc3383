/*
 * Creates a new Initializer with no dependencies each time it is invoked.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.initialization.Initializer

internal object InitializerFactory : () -> Initializer {
    override fun invoke(): Initializer = Initializer()
}
