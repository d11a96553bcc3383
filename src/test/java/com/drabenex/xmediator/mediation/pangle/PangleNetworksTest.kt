/*
 * Tests Pangle's waterfall network and its C2S network end to end. It covers the start of both
 * networks, and interstitial, rewarded and banner placements that fall back from a failing
 * instance. It also covers placements filled by an on-device C2S bid. Each test drives a placement
 * through the shared helpers, then checks the bid in the waterfall request, the network that
 * loaded, the banner view's type and the event order.
 */
package com.drabenex.xmediator.mediation.pangle

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.mediation.assertFellBack
import com.drabenex.xmediator.mediation.lastWaterfallRequest
import com.drabenex.xmediator.mediation.loadAndShow
import com.drabenex.xmediator.mediation.loadAndShowBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Pangle's waterfall and C2S networks through the back end's stand-in config (the *-pangle and
 * *-pangle-c2s placements, and the C2S partner's bid slots) and the Pangle SDK's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PangleNetworksTest {
    /**
     * Starts StandIn for each test and keeps its mediation result; the !! fails construction when
     * there is none.
     */
    private val mediationResult = StandIn.start().second!!

    @Test
    fun `both Pangle networks start with the partners' app id`() {
        // containsAll ignores order and any other networks that started.
        assertTrue(mediationResult.networks.containsAll(listOf(NetworkInitResult.Success("pangle"), NetworkInitResult.Success("pangle_c2s"))))
    }

    @Test
    fun `a Pangle interstitial loads after an instance that fails, a rewarded ad loads, and both show`() {
        val (interstitial, interstitialEvents) = loadAndShow("interstitial-pangle")
        assertFellBack(interstitial, failed = "51", loaded = "52")
        assertEquals(listOf("showed", "impression pangle", "dismissed"), interstitialEvents)

        val (rewarded, rewardedEvents) = loadAndShow("rewarded-pangle", rewarded = true)
        assertEquals("pangle", rewarded.successResultOrNull()!!.information.name)
        assertEquals(listOf("showed", "impression pangle", "reward", "dismissed"), rewardedEvents)
    }

    @Test
    fun `Pangle C2S bids on the device in its bid slots, and the ad of the winning bid shows`() {
        // Runs the same checks for the interstitial and the rewarded C2S placements, passing each
        // pair's flag to loadAndShow.
        for ((placementId, rewarded) in listOf("interstitial-pangle-c2s" to false, "rewarded-pangle-c2s" to true)) {
            val (result, events) = loadAndShow(placementId, rewarded)
            assertEquals("pangle_c2s", lastWaterfallRequest(placementId).getAsJsonArray("bids").single().asJsonObject["network"].asString)
            assertEquals("pangle_c2s", result.successResultOrNull()!!.information.name)
            // listOfNotNull drops the null that "reward".takeIf gives for the interstitial, so it
            // expects three events and the rewarded ad expects four.
            assertEquals(listOfNotNull("showed", "impression pangle_c2s", "reward".takeIf { rewarded }, "dismissed"), events)
        }
    }

    @Test
    fun `a Pangle banner loads after an instance that fails and shows its ad`() {
        val (result, adView, events) = loadAndShowBanner("banner-pangle")
        assertFellBack(result, failed = "221", loaded = "222")
        // The banner's view class is nested in PAGBannerAd, so its enclosing class is compared
        // rather than the view's own class.
        assertEquals(PAGBannerAd::class.java, adView.javaClass.enclosingClass)
        assertEquals(listOf("showed", "impression pangle", "clicked"), events)
    }

    @Test
    fun `Pangle C2S bids on the device in its banner slot, and the banner shows the won ad`() {
        val (result, adView, events) = loadAndShowBanner("banner-pangle-c2s")
        assertEquals("pangle_c2s", lastWaterfallRequest("banner-pangle-c2s").getAsJsonArray("bids").single().asJsonObject["network"].asString)
        assertEquals("pangle_c2s", result.successResultOrNull()!!.information.name)
        assertEquals(PAGBannerAd::class.java, adView.javaClass.enclosingClass)
        assertEquals(listOf("showed", "impression pangle_c2s", "clicked"), events)
    }
}
