/*
 * Builds a WaterfallApi proxy through DIComponent's Retrofit, so it uses that Retrofit's base URL,
 * converter and client.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.WaterfallApi

internal object WaterfallApiFactory : () -> WaterfallApi {
    override fun invoke(): WaterfallApi = DIComponent.retrofit.create(WaterfallApi::class.java)
}
