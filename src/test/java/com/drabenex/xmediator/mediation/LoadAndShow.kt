/*
 * Shared helpers for the mediation tests drive a placement the way an app would and hand back what
 * the tests assert on. loadAndShow and loadAndShowBanner attach a listener that keeps the load's
 * outcome in one variable and each show callback as a string in a list. They then wait on StandIn
 * for the load and for the event that ends the show. assertFellBack and lastWaterfallRequest read
 * the LoadResult and the waterfall requests that StandIn.backend received. StandIn must be started
 * before any of these are called, which each test class does when it is constructed.
 */
package com.drabenex.xmediator.mediation

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.google.gson.JsonObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs a placement through the core's interstitial or rewarded ad as an app does: load, and show
 * once loaded. Gives the waterfall's result and the show's events in order.
 */
internal fun loadAndShow(placementId: String, rewarded: Boolean = false): Pair<LoadResult, List<String>> {
    // Holds either a LoadResult or a LoadError, so the wait ends on whichever load callback comes
    // first, and the cast below tells the two apart.
    var result: Any? = null
    val events = mutableListOf<String>()
    // One object implements both listener interfaces, so the same recorder serves either ad kind;
    // the events keep the order in which the callbacks were made.
    val listener = object : Interstitial.Listener, Rewarded.Listener {
        override fun onLoaded(loadResult: LoadResult) { result = loadResult }
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { result = loadError }
        override fun onShowed() { events += "showed" }
        override fun onImpression(impressionData: ImpressionData) { events += "impression ${impressionData.networkName}" }
        override fun onClicked() { events += "clicked" }
        override fun onFailedToShow(showError: ShowError) { events += "failed to show" }
        override fun onDismissed() { events += "dismissed" }
        override fun onEarnedReward() { events += "reward" }
    }
    val activity = StandIn.activity()
    // Each branch sets the listener before load so no load callback is missed. It returns a lambda
    // that shows the ad later, so both ad kinds share the single show() call below.
    val show = if (rewarded) {
        Rewarded.create(activity, placementId).run { this.listener = listener; load(); { show(activity) } }
    } else {
        Interstitial.create(activity, placementId).run { this.listener = listener; load(); { show(activity) } }
    }
    // A LoadError, or any other non-LoadResult value, fails the test with a message naming the
    // placement and what was received.
    val loadResult = StandIn.await { result } as? LoadResult ?: error("$placementId did not load: $result")
    show()
    // The show is over once the last event is "dismissed" or "failed to show". A failed show still
    // returns, so the caller's assertion on the event list reports it.
    StandIn.await { events.lastOrNull()?.takeIf { it == "dismissed" || it == "failed to show" } }
    return loadResult to events
}

/**
 * Runs a banner placement through the core's banner as an app does: load, its view put on screen,
 * the ad tapped, and as often as `refreshes` says, the back end's refresh time (30 s when it sends
 * none) passed on screen and the new ad tapped. Gives the first waterfall's result, the network's ad
 * view that the banner's view holds last, and the show's events in order.
 */
internal fun loadAndShowBanner(placementId: String, refreshes: Int = 0): Triple<LoadResult, View, List<String>> {
    var result: Any? = null
    val events = mutableListOf<String>()
    val activity = StandIn.activity()
    val banner = Banner.create(activity, placementId, Banner.Size.Phone)
    banner.listener = object : Banner.Listener {
        override fun onLoaded(loadResult: LoadResult) { result = loadResult }
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { result = loadError }
        override fun onShowed() { events += "showed" }
        override fun onImpression(impressionData: ImpressionData) { events += "impression ${impressionData.networkName}" }
        override fun onClicked() { events += "clicked" }
    }
    banner.load()
    val loadResult = StandIn.await { result } as? LoadResult ?: error("$placementId did not load: $result")
    // Starts as the banner's view; with refreshes of 0 or more the loop always runs and replaces
    // it, and with a negative value it is returned as is.
    var adView = banner.view
    activity.setContentView(banner.view)
    // Runs refreshes + 1 rounds: round 0 is the first ad and each later round is one refreshed ad.
    // For example, refreshes = 1 gives rounds 0 and 1, which expect two impressions and two
    // clicks.
    for (shown in 0..refreshes) {
        // Moves the main looper's clock 31 seconds, one past the 30-second default refresh, so the
        // refresh fires without real waiting.
        if (shown > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // getOrNull(shown) stays null until shown + 1 impressions have been recorded; round 1, for
        // example, needs a second impression.
        StandIn.await { events.filter { it.startsWith("impression") }.getOrNull(shown) }
        adView = banner.view
        // Descends through first children until it reaches a view that is not a ViewGroup or has
        // no children, taken as the network's ad view that is returned.
        while (adView is ViewGroup && adView.childCount > 0) adView = (adView as ViewGroup).getChildAt(0)
        adView.performClick()
        // More clicks than shown means this round's click was recorded; round 0 needs one click.
        StandIn.await { events.takeIf { it.count { event -> event == "clicked" } > shown } }
    }
    banner.destroy()
    return Triple(loadResult, adView, events)
}

/**
 * The waterfall tried the instance `failed`, which failed to load, then `loaded`, which loaded.
 */
internal fun assertFellBack(loadResult: LoadResult, failed: String, loaded: String) {
    // Unused instances are dropped and the last two tried are kept. For example, [Failure 81,
    // Success 82, Unused 83] gives [81, 82].
    val tried = loadResult.instances.filterNot { it is InstanceResult.Unused }.takeLast(2)
    assertEquals(listOf(failed, loaded), tried.map { it.information.id })
    // If the first tried instance did not fail, the cast throws ClassCastException rather than an
    // assertion error.
    assertTrue((tried[0] as InstanceResult.Failure).error is InstanceError.LoadFailed)
    assertTrue(tried[1] is InstanceResult.Success)
}

/**
 * The last waterfall request the back end's stand-in received for the placement.
 */
internal fun lastWaterfallRequest(placementId: String): JsonObject =
    StandIn.backend.received("/xmediator/waterfall").map { it.json() }.last { it["placement_id"].asString == placementId }
