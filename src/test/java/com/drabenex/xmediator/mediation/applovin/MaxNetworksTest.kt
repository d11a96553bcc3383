/*
 * Tests AppLovin MAX ads end to end through the shared load-and-show helpers: on-device bids and
 * post-bid fallback for interstitial, rewarded and banner placements. Each of these tests loads a
 * named placement, then checks the bid in the waterfall request, the adapter class that won, the
 * view shown and the recorded events. The last test drives a post-bid banner adapter directly,
 * outside the waterfall. It checks which view the adapter exposes when its load listener is called
 * after a destroy and a new load.
 */
package com.drabenex.xmediator.mediation.applovin

import android.view.View
import com.applovin.mediation.ads.MaxAdView
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.assertFellBack
import com.drabenex.xmediator.mediation.lastWaterfallRequest
import com.drabenex.xmediator.mediation.loadAndShow
import com.drabenex.xmediator.mediation.loadAndShowBanner
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The MAX networks through the back end's stand-in config (the *-max placements, and the MAX
 * partner's bid slots) and the AppLovin SDK's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MaxNetworksTest {
    /**
     * JUnit builds a new instance for each test, so StandIn is started again before every test
     * loads a placement.
     */
    init {
        StandIn.start()
    }

    @Test
    fun `MAX bids on the device for an interstitial and the ad of its won bid shows`() {
        XMediatorMaxMediationNetwork.activityRef = null // the activity the session started in is gone
        val (result, events) = loadAndShow("interstitial-max")
        // The request must carry exactly one bid, and it must come from applovin; single() fails
        // when there are none or several.
        assertEquals("applovin", lastWaterfallRequest("interstitial-max").getAsJsonArray("bids").single().asJsonObject["network"].asString)
        assertEquals(XMediatorMaxMediationNetwork::class.java.name, result.successResultOrNull()!!.information.classname)
        assertEquals(listOf("showed", "impression applovin", "dismissed"), events)
    }

    @Test
    fun `a rewarded ad served by MAX post-bid loads after a MAX instance that is not filled, shows and rewards`() {
        val (result, events) = loadAndShow("rewarded-max", rewarded = true)
        assertFellBack(result, failed = "81", loaded = "82")
        assertEquals(XMediatorMaxPostbidMediationNetwork::class.java.name, result.successResultOrNull()!!.information.classname)
        // The post-bid network reports its impression under applovin_postbid, and the reward must
        // come before dismissal.
        assertEquals(listOf("showed", "impression applovin_postbid", "reward", "dismissed"), events)
    }

    @Test
    fun `MAX bids on the device for a banner, and the banner shows the won ad's view, its impression and click`() {
        val (result, adView, events) = loadAndShowBanner("banner-max")
        assertEquals("applovin", lastWaterfallRequest("banner-max").getAsJsonArray("bids").single().asJsonObject["network"].asString)
        assertEquals(XMediatorMaxMediationNetwork::class.java.name, result.successResultOrNull()!!.information.classname)
        // adView is the innermost first child found by loadAndShowBanner, so this checks that the
        // MAX view sits at the bottom of the banner's view tree.
        assertTrue(adView is MaxAdView)
        assertEquals(listOf("impression applovin", "clicked"), events)
    }

    @Test
    fun `a MAX post-bid banner loads after an ad unit that is not filled and shows its ad`() {
        val (result, adView, events) = loadAndShowBanner("banner-max-postbid")
        assertFellBack(result, failed = "201", loaded = "202")
        assertTrue(adView is MaxAdView)
        assertEquals(listOf("impression applovin_postbid", "clicked"), events)
    }

    @Test
    fun `a MAX post-bid banner adapter loaded again after destroy holds its new view when the load listener hears of the load`() {
        val activity = StandIn.activity()
        // runBlocking runs the creation call to completion on the test thread. The Either must be
        // a Success holding the adapter, or the cast fails the test.
        val adapter = runBlocking {
            XMediatorMaxPostbidMediationNetwork().createBannerAdapter(
                BannerSize.Phone, mapOf("adunit_id" to "max-banner-unit"), activity.application, WeakReference(activity),
            )
        }.let { (it as Either.Success).value }
        // Destroyed before the listener is set and the adapter is loaded again, so the load below
        // comes after destroy.
        adapter.destroy()
        var viewOnLoad: View? = null
        adapter.loadListener = object : LoadableListener {
            // Captures the view at the moment the load is reported, not at some later point.
            override fun onLoaded(adapterLoadInfo: AdapterLoadInfo) { viewOnLoad = adapter.view }
            // A failed load throws inside the callback, so the test fails with the adapter's error
            // instead of waiting on a null view.
            override fun onFailedToLoad(error: AdapterLoadError) = error("failed to load: $error")
        }
        adapter.load()
        StandIn.await { viewOnLoad }
        assertTrue(viewOnLoad is MaxAdView)
        // The view held after the load must be the same object that was seen in the callback.
        assertSame(adapter.view, viewOnLoad)
    }
}
