/*
 * Creates an OkHttpImageDownloader with a new OkHttpClient on each call and the
 * InMemoryImagesRepository object, so every downloader shares that one image repository.
 */
package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.InMemoryImagesRepository
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OkHttpImageDownloader
import okhttp3.OkHttpClient

internal object ImageDownloaderFactory {
    fun invoke(): OkHttpImageDownloader = OkHttpImageDownloader(
        httpClient = OkHttpClient(), imageRepository = InMemoryImagesRepository
    )
}
