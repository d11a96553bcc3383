/*
 * Records events for all four Unity ad listeners so that tests can wait on them and assert their
 * order. Every callback goes through add, which notes the name of the calling thread and appends a
 * payload. Tests then read events, the string events alone through names(), and threads.
 */
package com.drabenex.android.xmediator.unityproxy

import com.drabenex.android.xmediator.unityproxy.appopen.UnityAppOpenListener
import com.drabenex.android.xmediator.unityproxy.banner.UnityBannerListener
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.InstanceDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Unity side's listener of the ad proxies: adds to `events`, in order, the bids made on the
 * device (a list), the load result or
 * error DTO, the impression DTO, the show error DTO, or the name of each other event, and the
 * thread each came on.
 */
class UnityAdEvents : UnityInterstitialListener, UnityRewardedListener, UnityAppOpenListener, UnityBannerListener {
    /**
     * A copy-on-write list, so the test thread can read and iterate it while callbacks append from
     * another thread.
     */
    val events: MutableList<Any> = CopyOnWriteArrayList()
    @Volatile var threads = emptySet<String>()

    private fun add(event: Any) {
        // The set is replaced rather than changed in place, and the field is volatile, so the test
        // thread sees a whole set.
        threads = threads + Thread.currentThread().name
        events += event
    }

    /**
     * Bids are recorded as a List, which is how tests tell them apart from the DTO events.
     */
    override fun onPrebiddingFinished(results: Array<PrebidResultDto>) = add(results.toList())
    override fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>) = add(loadResult)
    override fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?) = add(loadError)
    override fun onShowed() = add("showed")
    override fun onImpression(impressionData: ImpressionDataDto) = add(impressionData)
    /**
     * Network impressions are not recorded, so they neither appear in events nor add a thread
     * name.
     */
    override fun onNetworkImpression(instances: Array<InstanceDto>, extras: Map<String, Any>) = Unit
    override fun onClicked() = add("clicked")
    override fun onFailedToShow(showError: ShowErrorDto) = add(showError)
    override fun onDismissed() = add("dismissed")
    override fun onEarnedReward() = add("reward")

    /**
     * Only the string events, "showed", "clicked", "dismissed" and "reward", in the order they
     * arrived.
     */
    fun names() = events.filterIsInstance<String>()
}
