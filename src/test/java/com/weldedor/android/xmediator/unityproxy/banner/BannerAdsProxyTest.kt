/*
 * Tests the Unity proxy for banners after starting the SDK through XMediatorSdkProxy. A banner
 * created by placement id must load and be ready, and its impression must carry the ad space set
 * on it. Its view must be hidden until show, then sit at the bottom centre, above a view the game
 * added later. Adaptive sizing must give a default size and request the 728 by 90 fixed size for a
 * wide banner. The frame must keep the requested width.
 */
package com.weldedor.android.xmediator.unityproxy.banner

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.google.gson.JsonParser
import com.weldedor.android.xmediator.api.XMediatorAds
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdsProxyTest {
    /**
     * CopyOnWriteArrayList lets callbacks append while the test's waits read the list, without
     * ConcurrentModificationException.
     */
    private val events: MutableList<Pair<String, Any>> = CopyOnWriteArrayList()

    /**
     * Load results and impressions go into the same list, paired with their placement id, and are
     * told apart by type.
     */
    private val unity = object : UnityBannerAdsListener {
        override fun onLoaded(placementId: String, loadResult: LoadResultDto, extras: Map<String, Any>) { events += placementId to loadResult }
        override fun onImpression(placementId: String, impressionData: ImpressionDataDto) { events += placementId to impressionData }
        override fun onClicked(placementId: String) = Unit
    }

    private fun start(): Activity {
        val activity = StandIn.activity()
        val init = AtomicReference<InitResultDto>()
        // The init result comes through a callback into an AtomicReference, and it must be a
        // success before any banner is made.
        XMediatorSdkProxy.initialize(activity, "facade-app-key", InitSettingsDto(false, false, null, null, null, null), { init.set(it) }, {})
        assertTrue(StandIn.await { init.get() }.isSuccess)
        return activity
    }

    @Test
    fun `a banner made by placement id loads, shows on top of the game at the bottom and tells its impression in its ad space`() {
        val activity = start()
        BannerAdsProxy.addListener(unity)
        BannerAdsProxy.create(activity, "test-banner", 0, 1)
        BannerAdsProxy.setAdSpace("test-banner", "lobby")
        // Waits for the first event that holds a LoadResultDto and then checks which placement it
        // came for.
        val loaded = StandIn.await { events.firstOrNull { it.second is LoadResultDto } }
        assertEquals("test-banner", loaded.first)
        assertTrue(BannerAdsProxy.isReady("test-banner"))

        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The banner's view is the content frame's last child right after the load, before the
        // game adds its own view.
        val view = content.getChildAt(content.childCount - 1)
        assertEquals(View.GONE, view.visibility)
        // The game adds a view of its own after the banner's: the next layout puts the banner back on top.
        activity.addContentView(View(activity), FrameLayout.LayoutParams(10, 10))
        BannerAdsProxy.show("test-banner", 1)
        val impression = StandIn.await { events.firstNotNullOfOrNull { it.second as? ImpressionDataDto } }
        // The ad space set right after create must appear in the impression, next to the placement
        // id.
        assertEquals(listOf("test-banner", "lobby"), listOf(impression.placementId, impression.adSpace))
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        // Still the last child of the content frame, so the banner is drawn above the view the
        // game added after it.
        assertEquals(view, content.getChildAt(content.childCount - 1))
    }

    @Test
    fun `an adaptive banner is as wide as asked or as the screen, a leaderboard's height where one fits, and asks for the fixed size of that height`() {
        val activity = start()
        // With -1 the size in this test's activity is 320 by 50.
        assertEquals(listOf(320, 50), BannerAdsProxy.createAdaptiveSize(activity, -1).let { listOf(it.width, it.height) })
        BannerAdsProxy.createAdaptive(activity, "test-adaptive-banner", 800, 0)
        val request = StandIn.await { StandIn.backend.received("/xmediator/waterfall").lastOrNull { it.json()["placement_id"].asString == "test-adaptive-banner" } }
        // The waterfall request carries 728 by 90 for an 800-wide adaptive banner.
        assertEquals(JsonParser.parseString("""{"width": 728, "height": 90}"""), request.json()["banner_size"])
        val frame = (StandIn.await { XMediatorAds.Banner.getView("test-adaptive-banner") } as ViewGroup).getChildAt(0)
        // The frame keeps the requested width of 800 and takes the chosen height of 90.
        assertEquals(listOf(800, 90), with(frame.layoutParams) { listOf(width, height) })
    }
}
