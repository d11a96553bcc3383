/*
 * Builds a NotifierApi proxy through DIComponent's Retrofit, so it uses that Retrofit's base URL,
 * converter and client.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.NotifierApi

internal object NotifierApiFactory : () -> NotifierApi {
    override fun invoke(): NotifierApi = DIComponent.retrofit.create(NotifierApi::class.java)
}
