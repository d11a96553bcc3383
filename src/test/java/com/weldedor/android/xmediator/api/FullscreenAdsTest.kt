/*
 * Tests the XMediatorAds interstitial and rewarded facades. Each test starts the SDK, attaches one
 * listener that records every callback as "event placementId", and loads a placement. It then
 * checks that the placement is ready, shows it, and drives it to dismissal with
 * StandIn.showFullscreenAd. Afterwards it compares the event order and the notification StandIn
 * received when the ad closed. The interstitial test also shows a placement that was never loaded.
 */
package com.weldedor.android.xmediator.api

import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {
    private val events = mutableListOf<String>()
    private val activity = StandIn.activity()

    /**
     * Inner so that its callbacks add to this test's events list; one class serves both facades.
     */
    private open inner class Listener : InterstitialAds.Listener, RewardedAds.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) { events += "loaded $placementId" }
        override fun onShowed(placementId: String) { events += "showed $placementId" }
        override fun onImpression(placementId: String, impressionData: ImpressionData) { events += "impression $placementId" }
        // Records the ShowError's string form. For example, a show before any load gives "Not
        // requested. test-unloaded".
        override fun onFailedToShow(placementId: String, showError: ShowError) { events += "$showError $placementId" }
        override fun onDismissed(placementId: String) { events += "dismissed $placementId" }
        override fun onEarnedReward(placementId: String) { events += "reward $placementId" }
    }

    private fun start() {
        var result: InitResult? = null
        XMediatorAds.startWith(activity, "facade-app-key") { result = it }
        StandIn.await { result }
    }

    /**
     * Waits until the event appears anywhere in the list, not only in last place.
     */
    private fun awaitEvent(event: String) = StandIn.await { events.takeIf { event in it } }

    @Test
    fun `an interstitial loads, is ready, shows and is dismissed, and a placement never loaded is not requested`() {
        start()
        val listener = Listener()
        XMediatorAds.Interstitial.addListener(listener)
        // Showing before any load must fail, and that failure must be the first recorded event.
        XMediatorAds.Interstitial.show("test-unloaded", activity)
        XMediatorAds.Interstitial.load("test-facade-interstitial")
        awaitEvent("loaded test-facade-interstitial")
        assertTrue(XMediatorAds.Interstitial.isReady("test-facade-interstitial"))

        XMediatorAds.Interstitial.show("test-facade-interstitial", activity)
        // Drives the shown ad through to its end before dismissal is awaited.
        StandIn.showFullscreenAd()
        awaitEvent("dismissed test-facade-interstitial")
        XMediatorAds.Interstitial.removeListener(listener)
        // take(5) compares only the first five events, so any later event does not fail the test.
        assertEquals(
            listOf("Not requested. test-unloaded", "loaded test-facade-interstitial", "showed test-facade-interstitial",
                "impression test-facade-interstitial", "dismissed test-facade-interstitial"),
            events.take(5),
        )
        // The closed notification for the placement must mention its impression.
        assertTrue("impression" in StandIn.notifications("test-facade-interstitial", "closed"))
    }

    @Test
    fun `a rewarded ad loads, is ready, shows and pays its reward before it is dismissed`() {
        start()
        val listener = Listener()
        XMediatorAds.Rewarded.addListener(listener)
        XMediatorAds.Rewarded.load("test-facade-rewarded")
        awaitEvent("loaded test-facade-rewarded")
        assertTrue(XMediatorAds.Rewarded.isReady("test-facade-rewarded"))

        XMediatorAds.Rewarded.show("test-facade-rewarded", activity)
        StandIn.showFullscreenAd()
        awaitEvent("dismissed test-facade-rewarded")
        XMediatorAds.Rewarded.removeListener(listener)
        // drop(1) skips "loaded test-facade-rewarded" and take(4) keeps the show's events, so the
        // reward must come between the impression and the dismissal.
        assertEquals(listOf("showed", "impression", "reward", "dismissed").map { "$it test-facade-rewarded" }, events.drop(1).take(4))
        assertTrue("earned-reward" in StandIn.notifications("test-facade-rewarded", "closed"))
    }
}
