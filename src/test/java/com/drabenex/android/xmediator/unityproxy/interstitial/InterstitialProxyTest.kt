/*
 * The first test runs a full load and show, then checks the DTOs and the thread Unity hears them
 * on. The second calls every proxy type with an id that was never created and expects no effect.
 * lastWaterfallRequest reads back what the load sent for a placement, so the custom properties can
 * be traced into the request body.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import com.drabenex.android.xmediator.unityproxy.UnityAdEvents
import com.drabenex.android.xmediator.unityproxy.appopen.AppOpenProxy
import com.drabenex.android.xmediator.unityproxy.banner.BannerProxy
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.rewarded.RewardedProxy
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.mediation.lastWaterfallRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialProxyTest {
    @Test
    fun `an interstitial made by instance id loads with custom properties, shows, and Unity hears each event as a DTO off the main thread`() {
        StandIn.start()
        val activity = StandIn.activity()
        val unity = UnityAdEvents()
        val id = InterstitialProxy.create(activity, "test-interstitial", false, false, unity)
        InterstitialProxy.load(id, CustomPropertiesDto(mapOf("level" to 3)))
        val loaded = StandIn.await { unity.events.firstOrNull { it is LoadResultDto } } as LoadResultDto
        // The first recorded event is the prebid results list, so bidding reports before the load
        // result.
        assertTrue(unity.events[0] is List<*>)
        // At least one instance in the load result must carry result code 0.
        assertTrue(loaded.instances.any { it.result == 0 })
        val request = lastWaterfallRequest("test-interstitial")
        // The custom property given to load reaches the waterfall request for this placement.
        assertEquals(3, request["custom_properties"].asJsonObject["level"].asInt)
        assertTrue(InterstitialProxy.isReady(id))

        InterstitialProxy.show(id, activity, "level-end")
        StandIn.showFullscreenAd()
        StandIn.await { unity.events.takeIf { "dismissed" in it } }
        assertEquals(listOf("showed", "dismissed"), unity.names())
        assertEquals("test-interstitial", unity.events.filterIsInstance<ImpressionDataDto>().single().placementId)
        // Every callback, from the bids to the dismiss, came on the thread named
        // XMediatorUnityCallbacks and on no other.
        assertEquals(setOf("XMediatorUnityCallbacks"), unity.threads)
        InterstitialProxy.destroy(id)
        assertFalse(InterstitialProxy.isReady(id))
    }

    @Test
    fun `calls with an instance id no proxy made do nothing, and its queries give false`() {
        // No proxy was created with "unknown", so each call below must return without effect or
        // exception.
        val activity = StandIn.activity()
        InterstitialProxy.load("unknown", null)
        InterstitialProxy.show("unknown", activity, "space")
        InterstitialProxy.destroy("unknown")
        RewardedProxy.show("unknown", activity)
        RewardedProxy.destroy("unknown")
        AppOpenProxy.load("unknown", null)
        AppOpenProxy.show("unknown", activity)
        BannerProxy.show("unknown", 1)
        BannerProxy.hide("unknown")
        BannerProxy.setPosition("unknown", 0, 0)
        BannerProxy.destroy("unknown")
        // Waits once so that any work the calls posted has run before the queries are read.
        StandIn.await { true }
        // Both queries for each full-screen type must give false, and the banner proxy has only
        // its readiness query.
        assertFalse(InterstitialProxy.isReady("unknown") || InterstitialProxy.isAdSpaceCapped("unknown", "space"))
        assertFalse(RewardedProxy.isReady("unknown") || RewardedProxy.isAdSpaceCapped("unknown", "space"))
        assertFalse(AppOpenProxy.isReady("unknown") || AppOpenProxy.isAdSpaceCapped("unknown", "space"))
        assertFalse(BannerProxy.isReady("unknown"))
    }
}
