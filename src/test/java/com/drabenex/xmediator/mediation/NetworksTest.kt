package com.drabenex.xmediator.mediation

import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.InstanceResult
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/**
 * The networks that the back end's stand-in config names (partner and placements "<network>-<ad type>"),
 * each through the core and its SDK's stand-in; a server bidder gives each waterfall request its buyer id.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class NetworksTest(private val network: String, private val serverBidder: Boolean) {
    private val events = mutableListOf<Any>()
    private val activity = StandIn.activity()

    private val listener = object : Rewarded.Listener, Interstitial.Listener {
        override fun onLoaded(loadResult: LoadResult) { events += loadResult }
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { events += loadError }
        override fun onShowed() { events += "showed" }
        override fun onImpression(impressionData: ImpressionData) { events += "impression ${impressionData.networkName}" }
        override fun onClicked() { events += "clicked" }
        override fun onFailedToShow(showError: ShowError) { events += showError }
        override fun onDismissed() { events += "dismissed" }
        override fun onEarnedReward() { events += "reward" }
    }

    /**
     * Another test may have left a child-directed user, for whom Facebook creates no ad.
     */
    @Before
    fun consent() = XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, isChildDirected = false))

    private fun loaded() = StandIn.await { events.firstOrNull() }.let { it as? LoadResult ?: throw AssertionError("$it") }

    private fun shown() = StandIn.await { events.drop(1).takeIf { "dismissed" in it } }

    @Test
    fun `the network starts with its partner params, and its interstitial falls back from the instance its SDK fails to the next, shows and closes`() {
        val placementId = "$network-interstitial"
        assertTrue(NetworkInitResult.Success(network) in StandIn.start().second!!.networks)
        val interstitial = Interstitial.create(activity, placementId).apply { listener = this@NetworksTest.listener }
        interstitial.load()
        val (failed, succeeded) = loaded().instances

        assertTrue((failed as InstanceResult.Failure).error is InstanceError.LoadFailed)
        assertEquals(network, (succeeded as InstanceResult.Success).networkName)
        val request = StandIn.backend.received("/xmediator/waterfall").map { it.json() }.last { it["placement_id"].asString == placementId }
        assertEquals(serverBidder, request["server_bidders"].asJsonObject[network]?.asJsonObject?.has("buyer_uid") == true)
        interstitial.show(activity)
        assertEquals(listOf("showed", "impression $network", "dismissed"), shown())
    }

    @Test
    fun `its rewarded ad loads, shows and pays the reward`() {
        StandIn.start()
        val rewarded = Rewarded.create(activity, "$network-rewarded").apply { listener = this@NetworksTest.listener }
        rewarded.load()
        loaded()

        assertTrue(rewarded.isReady)
        rewarded.show(activity)
        assertEquals(listOf("showed", "impression $network", "reward", "dismissed"), shown())
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun networks() = listOf(arrayOf("adcolony", false), arrayOf("facebook", true), arrayOf("inmobi", true))
    }
}
