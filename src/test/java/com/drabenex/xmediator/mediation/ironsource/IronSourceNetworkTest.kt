/*
 * Tests the ironSource adapters end to end. It covers the network's start, an interstitial won in
 * the back end's auction after a failing instance, and a demand-only rewarded ad. It also covers
 * demand-only and bid banners, with one refresh of the demand-only banner. Each test runs
 * placements through the shared helpers and checks the waterfall request, the instance that
 * loaded, the view type and the order of events.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.mediation.assertFellBack
import com.drabenex.xmediator.mediation.lastWaterfallRequest
import com.drabenex.xmediator.mediation.loadAndShow
import com.drabenex.xmediator.mediation.loadAndShowBanner
import com.ironsource.mediationsdk.ISDemandOnlyBannerLayout
import com.unity3d.ironsourceads.banner.BannerAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * ironSource through the back end's stand-in config (placements interstitial-ironsource and
 * rewarded-ironsource) and the ironSource SDK's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class IronSourceNetworkTest {
    /**
     * Starts StandIn for each test and keeps the mediation result for the start test. The !! fails
     * construction when the start gives no result.
     */
    private val mediationResult = StandIn.start().second!!

    @Test
    fun `ironSource starts with the partner's app key`() {
        assertTrue(NetworkInitResult.Success("ironsource") in mediationResult.networks)
    }

    @Test
    fun `an interstitial won in the back end's auction loads after an instance that fails, a demand-only rewarded ad loads, and both show`() {
        val (interstitial, interstitialEvents) = loadAndShow("interstitial-ironsource")
        val request = lastWaterfallRequest("interstitial-ironsource")
        // The request must carry a buyer_uid under server_bidders.ironsource.
        assertTrue(request.getAsJsonObject("server_bidders").getAsJsonObject("ironsource").has("buyer_uid"))
        assertFellBack(interstitial, failed = "31", loaded = "32")
        assertEquals(listOf("showed", "impression ironsource", "dismissed"), interstitialEvents)

        val (rewarded, rewardedEvents) = loadAndShow("rewarded-ironsource", rewarded = true)
        assertEquals("ironsource", rewarded.successResultOrNull()!!.information.name)
        assertEquals(listOf("showed", "impression ironsource", "reward", "dismissed"), rewardedEvents)
    }

    @Test
    fun `a demand-only banner loads after an instance that fails and shows, again once refreshed, and a banner won in the back end's auction shows`() {
        // refreshes = 1 shows the first ad and one refreshed ad, each of which is clicked.
        val (demandOnly, demandOnlyView, demandOnlyEvents) = loadAndShowBanner("banner-ironsource", refreshes = 1)
        assertFellBack(demandOnly, failed = "211", loaded = "212")
        assertTrue(demandOnlyView is ISDemandOnlyBannerLayout)
        // Each of the two ads must give showed, impression and clicked in that order, so the
        // expected list is those three events twice.
        assertEquals(List(2) { listOf("showed", "impression ironsource", "clicked") }.flatten(), demandOnlyEvents)

        val (bid, bidView, bidEvents) = loadAndShowBanner("banner-ironsource-bid")
        // Only the id of the instance that loaded is checked here; fallback is not asserted for
        // this placement.
        assertEquals("213", bid.successResultOrNull()!!.information.id)
        assertTrue(bidView is BannerAdView)
        assertEquals(listOf("showed", "impression ironsource", "clicked"), bidEvents)
    }
}
