/*
 * Keeps a banner resumed only while the app is in the foreground and its view is shown, and pauses
 * it otherwise.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.api.Banner
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class BannerLifecycleHandler(
    private val appVisibilityState: AppVisibilityState = AppVisibilityState()
) {

    suspend fun initialize(banner: Banner) {
        // coroutineScope waits for the launched collection, so initialize suspends until that
        // collection ends or is cancelled.
        coroutineScope {
            // Emits true only for Foreground plus Shown, and distinctUntilChanged passes on only
            // the flips, so a view change while backgrounded stays false and triggers nothing;
            // viewInternal must be non-null here.
            combine(
                appVisibilityState.appVisibilityFlow,
                banner.viewInternal!!.viewVisibilityStateFlow
            ) { appVisibility, viewVisibility ->
                appVisibility == AppVisibility.Foreground && viewVisibility == ViewVisibility.Shown
            }.distinctUntilChanged()
                .onEach { ableToBeVisible ->
                    if (ableToBeVisible) banner.resume() else banner.pause()
                }
                .launchIn(this)
        }
    }
}
