/*
 * Fans banner events out to every registered BannerAds.Listener, tagging each with its placement
 * id. Adding, removing and dispatching each launch a fresh coroutine on mainContext, so the
 * listener set is only read and changed from that context. Callers return at once, without waiting
 * for listeners to run.
 */
package com.weldedor.android.xmediator.banner

import androidx.annotation.VisibleForTesting
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.api.BannerAds
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BannerEventNotifier(
    private val mainContext: CoroutineContext = Dispatchers.Main
) : BannerAds.Listener {

    /**
     * Being a set, adding the same listener twice registers it once, so it gets each event once.
     */
    @VisibleForTesting
    internal val listeners = mutableSetOf<BannerAds.Listener>()

    /**
     * A new scope is made per call and its job is not kept, so nothing here can cancel a pending
     * dispatch.
     */
    private fun runOnMainThread(runnable: () -> Unit) {
        CoroutineScope(mainContext).launch {
            runnable()
        }
    }

    fun addListener(listener: BannerAds.Listener) {
        runOnMainThread { listeners.add(listener) }
    }

    override fun onClicked(placementId: String) {
        runOnMainThread { listeners.forEach { it.onClicked(placementId) } }
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) {
        runOnMainThread { listeners.forEach { it.onImpression(placementId, impressionData) } }
    }

    override fun onLoaded(placementId: String, loadResult: LoadResult) {
        runOnMainThread { listeners.forEach { it.onLoaded(placementId, loadResult) } }
    }

    fun removeListener(listener: BannerAds.Listener) {
        runOnMainThread { listeners.remove(listener) }
    }
}
