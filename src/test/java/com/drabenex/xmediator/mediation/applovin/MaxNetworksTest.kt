package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.domain.initialization.AdEvents
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaxNetworksTest {
    private val events = mutableListOf<Any>()

    private val listener = AdEvents(events)

    private val activity = StandIn.activity()

    private fun loaded() = StandIn.await { events.firstOrNull() as? LoadResult }

    @Before
    fun start() {
        StandIn.start()
    }

    @Test
    fun `MAX bids on the device for an interstitial and its won bid's ad is shown`() {
        val interstitial = Interstitial.create(activity, "test-max-interstitial").apply { listener = this@MaxNetworksTest.listener }
        interstitial.load()
        val winner = loaded().successResultOrNull()!!

        assertEquals(XMediatorMaxMediationNetwork::class.java.name, winner.information.classname)
        assertEquals(1f, winner.ecpm)
        interstitial.show(activity)
        StandIn.await { events.takeIf { "dismissed" in it } }
        assertEquals(listOf("showed", "impression", "dismissed"), events.drop(1))
    }

    @Test
    fun `a rewarded ad served by MAX post-bid shows and rewards`() {
        val rewarded = Rewarded.create(activity, "test-max-rewarded").apply { listener = this@MaxNetworksTest.listener }
        rewarded.load()
        assertEquals(XMediatorMaxPostbidMediationNetwork::class.java.name, loaded().successResultOrNull()?.information?.classname)

        rewarded.show(activity)
        StandIn.await { events.takeIf { "dismissed" in it } }
        assertEquals(listOf("showed", "impression", "reward", "dismissed"), events.drop(1))
    }

    @Test
    fun `a MAX instance that fails to load falls back to the next instance`() {
        Interstitial.create(activity, "test-max-fallback").apply { listener = this@MaxNetworksTest.listener }.load()
        val instances = loaded().instances

        assertEquals(204, ((instances[0] as InstanceResult.Failure).error as InstanceError.LoadFailed).adapterCode)
        assertTrue(instances[1] is InstanceResult.Success)
    }
}
