/*
 * Checks that the placement history one session stores reaches the next session's waterfall
 * request. newSession clears the toggles held in memory and starts again, so only the toggles kept
 * from the earlier answer apply, as in a new process. The test first starts once so those toggles
 * are kept. It then runs a session that loads and shows test-history, whose request still has no
 * history, and finally a session whose request carries the earlier session's prebid_mobile cpm of
 * 2.0.
 */
package com.drabenex.xmediator.core.infrastructure.room

import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.domain.initialization.AdEvents
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.mediation.lastWaterfallRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomStatsLocalStoreTest {
    private val historyKeys = listOf("previous_session_cpms", "last_four_cpms", "time_since_last_ad", "hist_cpm_last", "total_time_to_show")

    /** A start in a new process, after a start whose answer turned the stats store's toggles on. */
    private fun newSession() {
        XMediatorToggles.internalToggles = emptySet()
        StandIn.start()
    }

    private fun loadAndShow(show: Boolean) {
        val events = mutableListOf<Any>()
        val activity = StandIn.activity()
        // The listener is set before load, so the first event cannot be missed.
        val interstitial = Interstitial.create(activity, "test-history").apply { listener = AdEvents(events); load() }
        // The first event must be a LoadResult. A LoadError would make the cast null, and await
        // would then fail after 60 s.
        StandIn.await { events.firstOrNull() as? LoadResult }
        if (show) {
            interstitial.show(activity)
            // Robolectric does not launch the render activity itself, so showFullscreenAd starts
            // it from the intent that show sent.
            StandIn.showFullscreenAd()
            StandIn.await { events.takeIf { "dismissed" in it } }
        }
    }

    @Test
    fun `a second session's waterfall request carries the first session's history of the placement`() {
        StandIn.start()
        newSession()
        loadAndShow(show = true)
        val firstSession = lastWaterfallRequest("test-history")["stats"].asJsonObject
        // Nothing was stored before this session, so its request has none of the history keys.
        assertTrue(historyKeys.none { firstSession.has(it) })

        newSession()
        loadAndShow(show = false)

        val stats = lastWaterfallRequest("test-history")["stats"].asJsonObject
        assertEquals("""[{"first":{"network":"prebid_mobile","cpm":2.0}}]""", stats["previous_session_cpms"].toString())
        assertEquals("""[{"network":"prebid_mobile","cpm":2.0}]""", stats["last_four_cpms"].toString())
        assertEquals(2.0, stats["hist_cpm_last"].asDouble, 0.0)
        assertTrue(historyKeys.all { stats.has(it) })
        // The second session showed nothing before its request, and that request has no
        // session_cpms key.
        assertTrue(!stats.has("session_cpms"))
    }
}
