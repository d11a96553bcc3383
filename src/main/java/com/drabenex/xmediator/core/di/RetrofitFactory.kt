/*
 * Builds the Retrofit instance for XMediator API calls: the base URL comes from
 * DIComponent.xMediatorHost, Gson converts request and response bodies, and the HTTP client is
 * DIComponent's OkHttpClient passed through InterceptorsSupplier with three interceptors. The
 * header interceptor receives the app key, XIfa provider, user properties service and device
 * provider, so all of these DIComponent properties are read whenever this factory runs.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.api.interceptors.GzipRequestInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.HeaderInterceptor
import com.drabenex.xmediator.core.infrastructure.api.interceptors.InterceptorsSupplier
import com.drabenex.xmediator.core.infrastructure.api.interceptors.PacingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object RetrofitFactory : () -> Retrofit {
    /**
     * Retrofit.Builder.baseUrl throws IllegalArgumentException if the host is not a valid HTTP
     * URL, or if it has a path that does not end in a slash.
     */
    override fun invoke(): Retrofit = Retrofit.Builder().baseUrl(DIComponent.xMediatorHost)
        .addConverterFactory(GsonConverterFactory.create())
        .client(
            InterceptorsSupplier.addInterceptors(
                client = DIComponent.okHttpClient,
                interceptors = listOf(
                    GzipRequestInterceptor(),
                    PacingInterceptor(),
                    HeaderInterceptor(
                        appKey = DIComponent.appKey,
                        xIfaProvider = DIComponent.xIfaProvider,
                        userPropertiesService = DIComponent.userPropertiesService,
                        deviceProvider = DIComponent.deviceProvider
                    )
                )
            )
        )
        .build()
}
