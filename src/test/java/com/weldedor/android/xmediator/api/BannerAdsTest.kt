/*
 * Tests the XMediatorAds banner facade. It starts the SDK, creates a banner by placement id, puts
 * the banner's view on screen, and watches the load and the impression through a listener keyed by
 * placement id. It also checks that loading a placement that was never created gives no view and
 * sends no waterfall request.
 */
package com.weldedor.android.xmediator.api

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {
    /**
     * Each callback adds its kind and placement id, so the final list shows both order and
     * placement.
     */
    private val events = mutableListOf<String>()
    private val activity = StandIn.activity()

    private val listener = object : BannerAds.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) { events += "loaded $placementId" }
        override fun onImpression(placementId: String, impressionData: ImpressionData) { events += "impression $placementId" }
    }

    @Test
    fun `a banner is created and loads, its view shows the impression, and a placement never created is not loaded`() {
        var result: InitResult? = null
        // The start result arrives in a callback, so it is kept and waited on before any banner is
        // used.
        XMediatorAds.startWith(activity, "facade-app-key") { result = it }
        StandIn.await { result }
        XMediatorAds.Banner.addListener(listener)
        XMediatorAds.Banner.create("test-facade-banner", Banner.Size.Phone)
        // create alone leads to the loaded event; no separate load call is made.
        StandIn.await { events.takeIf { "loaded test-facade-banner" in it } }

        activity.setContentView(XMediatorAds.Banner.getView("test-facade-banner"))
        StandIn.await { events.takeIf { "impression test-facade-banner" in it } }
        // Called while the listener is still attached, so any event this call caused would appear
        // in the list and fail the equality check below.
        XMediatorAds.Banner.load("test-never-created")
        XMediatorAds.Banner.removeListener(listener)
        assertEquals(listOf("loaded test-facade-banner", "impression test-facade-banner"), events)
        // The back end must also have received an impression notification for the placement.
        assertTrue("impression" in StandIn.notifications("test-facade-banner", "impression"))
        assertNull(XMediatorAds.Banner.getView("test-never-created"))
        assertTrue(StandIn.backend.received("/xmediator/waterfall").none { it.json()["placement_id"].asString == "test-never-created" })
    }
}
