/*
 * Creates an ErrorMessageBuilder from the shared device provider in DIComponent, as a new builder
 * on each call.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorMessageBuilder

internal object ErrorMessageBuilderFactory {
    operator fun invoke(): ErrorMessageBuilder = ErrorMessageBuilder(
        deviceProvider = DIComponent.deviceProvider
    )
}
