/*
 * Keeps one auto-loading ad per placement id and decides which one to show. load registers and
 * starts a placement only once, and show either targets one placement or picks the ready ad with
 * the highest ecpm.
 */
package com.weldedor.android.xmediator.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.weldedor.android.xmediator.AutoLoadingAdFactory
import com.weldedor.android.xmediator.AutoLoadingFullscreen
import java.util.concurrent.ConcurrentHashMap

internal class FullscreenAds<T>(
    private val autoLoadingAdFactory: AutoLoadingAdFactory<T>
) {
    private val ads: MutableMap<String, AutoLoadingFullscreen<T>> = ConcurrentHashMap()

    private fun selectAdWithMaxEcpm(): AutoLoadingFullscreen<T>? {
        // Ads that are not ready are filtered out first. For example, a ready ad at ecpm 1.2 and a
        // not-ready ad at 3.0 picks the 1.2 one. Null means no ad is ready.
        return ads.values.filter { it.isReady }.maxByOrNull { it.ecpm }
    }

    fun isReady(): Boolean {
        return ads.values.any { it.isReady }
    }

    fun isReady(placementId: String): Boolean {
        return ads[placementId]?.isReady ?: false
    }

    fun load(placementId: String) {
        if (ads.containsKey(placementId)) {
            // Already requested, don't load it again
            return
        }
        ads[placementId] = autoLoadingAdFactory.create(placementId).apply {
            load()
        }
    }

    fun show(activity: Activity): Either<ShowError, Unit> {
        // An empty map means no placement was ever loaded, which is reported as NotRequested. A
        // non-empty map with nothing ready gives Loading.
        if (ads.isEmpty()) {
            return error(ShowError.NotRequested)
        }

        val ad = selectAdWithMaxEcpm() ?: return error(ShowError.Loading)
        ad.show(activity)
        return success(Unit)
    }

    fun show(placementId: String, activity: Activity): Either<ShowError, Unit> {
        // An unknown placement gives NotRequested, and a known placement that is not ready gives
        // Loading.
        return ads[placementId]?.let {
            if (it.isReady) {
                it.show(activity)
                success(Unit)
            } else {
                error(ShowError.Loading)
            }
        } ?: error(ShowError.NotRequested)
    }
}
