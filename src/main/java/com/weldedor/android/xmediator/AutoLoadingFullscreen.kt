/*
 * Keeps a single fullscreen ad for a placement loaded over and over. Each load destroys the
 * current wrapper and builds a new one, with this object as its listener. After a dismissal or a
 * show failure it reloads at once. After a load failure it reloads only when the retry policy runs
 * its block. A successful load records the ecpm and resets the retry policy.
 */
package com.weldedor.android.xmediator

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.fullscreen.FullscreenWrapper
import com.weldedor.android.xmediator.fullscreen.FullscreenWrapperFactory

internal class AutoLoadingFullscreen<T>(
    private val fullscreenWrapperFactory: FullscreenWrapperFactory<T>,
    private val placementId: String,
    private val retry: RetryLoad
) : AutoLoadingFullscreenListener {
    private var ad: FullscreenWrapper<T>? = null
    var ecpm: Float = 0.0f
        private set

    private fun log(message: String) = XMediatorLogger.info(Category.autoloadingAd) { "$placementId $message" }
    private fun logDebug(message: String) = XMediatorLogger.info(Category.autoloadingAd) { "$placementId $message" }

    val isReady: Boolean get() = ad?.isReady ?: false

    fun load() {
        log("started loading")
        // The old wrapper is destroyed first, so only one wrapper is kept per placement. The ecpm
        // is cleared so the old price is not reported while the new ad loads.
        ad?.destroy()
        this.ecpm = 0.0f
        ad = fullscreenWrapperFactory
            .create(placementId, this)
        ad?.load()
    }

    override fun onDismissed() {
        log("ad was dismissed")
        load()
    }

    override fun onFailedToLoad() {
        log("failed to load")
        retry {
            logDebug("will retry")
            load()
        }
    }

    override fun onFailedToShow() {
        log("failed to show")
        load()
    }

    override fun onLoaded(loadResult: LoadResult) {
        log("loaded. lid: ${loadResult.lifecycleId}, wid: ${loadResult.waterfallId}")
        // A result with no success or no information leaves the ecpm at 0.0.
        this.ecpm = loadResult.successResultOrNull()?.information?.ecpm ?: 0.0f
        retry.reset()
    }

    fun show(activity: Activity) {
        // Nothing happens if load has never been called, because ad is still null.
        ad?.show(activity)
    }
}

val Category.Companion.autoloadingAd: Category get() = Category("SI-AUTOLOADING-AD")
