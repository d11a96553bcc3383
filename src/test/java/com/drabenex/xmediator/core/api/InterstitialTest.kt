/*
 * Checks the core Interstitial through a full load, show and destroy, and through the errors a
 * show or a load gives in the wrong state. It also checks waterfall order, back-end pacing, a race
 * between a fast-fill pass and a regular pass, and an unknown placement. AdEvents appends each
 * listener call to events, so the assertions compare ordered lists of results, errors and event
 * names.
 */
package com.drabenex.xmediator.core.api

import android.os.Looper
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.utils.ResolveWaterfallFactory
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.AdEvents
import com.drabenex.xmediator.core.domain.initialization.HeldNetwork
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialTest {
    private val events = mutableListOf<Any>()

    private val listener = AdEvents(events)

    private val activity = StandIn.activity()

    private fun load(placementId: String) = Interstitial.create(activity, placementId).apply {
        listener = this@InterstitialTest.listener
        load()
    }

    @Before
    fun start() {
        StandIn.start()
    }

    @Test
    fun `an interstitial loads, shows, tells its impression and close, and is destroyed`() {
        val interstitial = load("test-interstitial")
        // The first event must be the load result. as? gives null for anything else, so await
        // keeps waiting.
        StandIn.await { events.firstOrNull() as? LoadResult }
        assertTrue(interstitial.isReady)

        interstitial.show(activity)
        StandIn.showFullscreenAd()
        StandIn.await { events.takeIf { "dismissed" in it } }
        // drop(1) skips the load result, and the impression must arrive between "showed" and
        // "dismissed".
        assertEquals(listOf("showed", "impression", "dismissed"), events.drop(1))
        // The notifications go out one by one, so each is awaited on its own.
        assertTrue("matched-request" in StandIn.notifications("test-interstitial", "impression"))
        // Its result is not checked: the test passes this line only once the close has been
        // reported.
        StandIn.notifications("test-interstitial", "closed")
        interstitial.destroy()
        assertFalse(interstitial.isReady)
    }

    @Test
    fun `a show before the load, while loading, or of a used ad fails`() {
        // There is no load here, so the first show finds nothing requested.
        val interstitial = Interstitial.create(activity, "test-interstitial").apply { listener = this@InterstitialTest.listener }
        interstitial.show(activity)
        interstitial.load()
        interstitial.show(activity)
        StandIn.await { events.firstOrNull { it is LoadResult } }
        interstitial.destroy()
        interstitial.show(activity)
        interstitial.load()
        // The calls run in a fixed order: show before load gives NotRequested, show while loading
        // gives Loading, show after destroy gives AlreadyUsed, and load after destroy gives
        // LoadError.AlreadyUsed. Leaving out the load result keeps only these, in the order they
        // were raised.
        assertEquals(listOf(ShowError.NotRequested, ShowError.Loading, ShowError.AlreadyUsed, LoadError.AlreadyUsed), events.filterNot { it is LoadResult })
    }

    @Test
    fun `a waterfall tries its instances in the back end's order until one loads`() {
        load("test-waterfall")
        val instances = StandIn.await { events.firstOrNull() as? LoadResult }.instances

        // The back end lists instances from eCPM 5 down to 2, and the results come in that order.
        assertEquals(listOf(5f, 4f, 3f, 2f), instances.map { it.information.ecpm })
        // The first fails on its class name and the second fails to load. The third loads, so the
        // fourth is left unused.
        assertEquals(InstanceError.InvalidClassname, (instances[0] as InstanceResult.Failure).error)
        assertTrue((instances[1] as InstanceResult.Failure).error is InstanceError.LoadFailed)
        assertTrue(instances[2] is InstanceResult.Success)
        assertTrue(instances[3] is InstanceResult.Unused)
    }

    @Test
    fun `a placement the back end paces gets no waterfall while the pacing lasts`() {
        val toggles = XMediatorToggles.internalToggles
        // Turns pacing on by toggle and sets a pacing sleep of 10 in the session params. The
        // finally block puts back only the toggles.
        XMediatorToggles.internalToggles = toggles + "xmediator_x3m_waterfall_pacing_enabled"
        SessionParamsRepositoryDefault.initParams = SessionParamsRepositoryDefault.initParams.copy(pacingSleepDuration = 10)
        try {
            load("test-paced")
            StandIn.await { events.firstOrNull() as? LoadResult }
            load("test-paced")
            val error = StandIn.await { events.getOrNull(1) as? LoadError.RequestFailed }
            // The first load succeeds. The second, made while pacing lasts, fails with an HTTP
            // error whose message starts with 801.
            assertTrue(error.httpError.message.startsWith("801"))
        } finally {
            XMediatorToggles.internalToggles = toggles
        }
    }

    @Test
    fun `an ad that a fast-impression list filled keeps its own adapter when an earlier waterfall's regular pass loads later`() {
        // Builds the waterfall resolver directly for an interstitial placement, so the test can
        // run two resolves and drive a load by hand.
        val resolveWaterfall = ResolveWaterfallFactory.createResolveWaterfall(
            Placement(AdType.INTERSTITIAL, "test-fast-first"), "test", false, activity.application, false, WeakReference(activity),
        )
        fun resolve(): WaterfallLoaded {
            var loaded: WaterfallLoaded? = null
            // resolveFFI runs on an IO coroutine and must return Either.Success, and the waterfall
            // comes back through a captured var that await polls.
            CoroutineScope(Dispatchers.IO).launch { loaded = (resolveWaterfall.resolveFFI(null, CustomProperties()) as Either.Success).value }
            return StandIn.await { loaded }
        }
        resolve()
        // The first resolve leaves behind a regular ad whose load the test completes by hand
        // later.
        val firstRegularAd = StandIn.await { HeldNetwork.loading.firstOrNull() }
        val second = resolve()
        // By the test's setup, the second resolve's loadable was filled by the fast-impression
        // list.
        val fastAd = second.mutableLoadable

        // The first, older regular load finishes late and must not replace the second waterfall's
        // ad.
        firstRegularAd.loadListener?.onLoaded()
        // Sleeps and idles the main looper so that callbacks posted by the late load have run
        // before the check.
        repeat(50) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertSame(fastAd, second.mutableLoadable)
    }

    @Test
    fun `a placement the back end does not know fails to load`() {
        load("unknown-placement")
        // The unknown placement gets RequestFailed as its first event, not a load result.
        assertTrue(StandIn.await { events.firstOrNull() } is LoadError.RequestFailed)
    }
}
