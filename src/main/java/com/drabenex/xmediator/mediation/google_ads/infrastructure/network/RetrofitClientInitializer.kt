/*
 * Acts as a no-argument function that supplies a Retrofit instance for this network layer.
 */
package com.drabenex.xmediator.mediation.google_ads.infrastructure.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal object RetrofitClientInitializer : () -> Retrofit {
    /**
     * Every call builds a new Retrofit and OkHttpClient, and nothing is cached.
     */
    override fun invoke(): Retrofit = Retrofit.Builder()
        .baseUrl("https://adserver.example/")
        .client(OkHttpClient())
        .build()
}
