/*
 * Creates the ErrorReportsApi Retrofit interface implementation from the shared Retrofit instance
 * in DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportsApi

internal object ErrorReportsApiFactory {
    fun invoke(): ErrorReportsApi =
        DIComponent.retrofit.create(ErrorReportsApi::class.java)
}
