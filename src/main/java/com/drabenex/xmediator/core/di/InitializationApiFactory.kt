/*
 * Creates the InitializationApi implementation from the shared Retrofit instance in DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.InitializationApi

internal object InitializationApiFactory {
    fun invoke(): InitializationApi =
        DIComponent.retrofit.create(InitializationApi::class.java)
}
