/*
 * Acts as a no-argument function that supplies a Retrofit instance for this network layer.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.infrastructure.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal object RetrofitClientInitializer : () -> Retrofit {
    /**
     * Each invocation creates a separate OkHttpClient, so separate calls share no client.
     */
    override fun invoke(): Retrofit = Retrofit.Builder()
        .baseUrl("http://proxy.staging.example:4000/")
        .client(OkHttpClient())
        .build()
}
