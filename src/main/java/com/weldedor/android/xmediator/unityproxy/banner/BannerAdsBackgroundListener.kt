/*
 * Bridges the facade's banner callbacks to the Unity side. Each event's entities are converted to
 * DTOs and the call is moved onto the injected executor. Only load, impression and click are
 * forwarded.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.weldedor.android.xmediator.api.BannerAds
import java.util.concurrent.Executor

/**
 * The facade's banner listener for the Unity side: each event, as a DTO, is handed to [listener]
 * through [backgroundThreadExecutor], off the main thread the facade calls back on.
 */
internal class BannerAdsBackgroundListener(
    private val listener: UnityBannerAdsListener,
    private val backgroundThreadExecutor: Executor
) : BannerAds.Listener {

    /**
     * The DTO conversion runs inside the block, on the executor's thread. extras pass through as
     * they are.
     */
    override fun onLoaded(placementId: String, loadResult: LoadResult) = runOnBackgroundThread {
        listener.onLoaded(placementId, LoadResultDto.from(loadResult), loadResult.extras)
    }

    override fun onImpression(placementId: String, impressionData: ImpressionData) = runOnBackgroundThread {
        listener.onImpression(placementId, ImpressionDataDto.from(impressionData))
    }

    override fun onClicked(placementId: String) = runOnBackgroundThread { listener.onClicked(placementId) }

    /**
     * Every event goes through the same executor, so their order depends on it; a single-threaded
     * executor keeps arrival order. The caller returns without waiting for the block.
     */
    private fun runOnBackgroundThread(block: () -> Unit) = backgroundThreadExecutor.execute { block() }
}
