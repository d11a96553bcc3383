/*
 * Runs the same tests for three networks. Each row gives the network name, the instance id its SDK
 * fails, the instance id that then loads, and whether the network is a server bidder. Each test
 * instance sets consent and runs a full start when it is built, so every test method starts the
 * SDK again. The tests go through the package's helpers loadAndShow, assertFellBack,
 * loadAndShowBanner and lastWaterfallRequest.
 */
package com.drabenex.xmediator.mediation

import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/**
 * AdColony, Facebook and InMobi through the back end's stand-in config (placements interstitial-,
 * rewarded- and banner-<network>) and their SDKs' stand-ins.
 */
@RunWith(ParameterizedRobolectricTestRunner::class)
class AdColonyFacebookInMobiTest(
    private val network: String,
    private val failed: String,
    private val loaded: String,
    private val serverBidder: Boolean,
) {
    /**
     * Init blocks and property initializers run in the order they appear, so this consent is set
     * before the start of mediationResult below.
     */
    init {
        // Another test may have left a child-directed user, for whom Facebook creates no ad.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, isChildDirected = false))
    }

    /**
     * start returns a null mediation result unless init succeeds, so a failed init fails every
     * test in this class here.
     */
    private val mediationResult = StandIn.start().second!!

    @Test
    fun `the network starts with the partner's params`() {
        assertTrue(NetworkInitResult.Success(network) in mediationResult.networks)
    }

    @Test
    fun `its interstitial loads after an instance its SDK fails, a rewarded ad loads, both show, and a server bidder gives its buyer id`() {
        val (interstitial, interstitialEvents) = loadAndShow("interstitial-$network")
        assertFellBack(interstitial, failed, loaded)
        assertEquals(listOf("showed", "impression $network", "dismissed"), interstitialEvents)
        val serverBidders = lastWaterfallRequest("interstitial-$network").getAsJsonObject("server_bidders")
        // ?.has(...) == true turns a missing network entry into false, so a network that is not a
        // bidder passes when no buyer_uid is sent.
        assertEquals(serverBidder, serverBidders.getAsJsonObject(network)?.has("buyer_uid") == true)

        val (rewarded, rewardedEvents) = loadAndShow("rewarded-$network", rewarded = true)
        assertEquals(network, rewarded.successResultOrNull()!!.information.name)
        assertEquals(listOf("showed", "impression $network", "reward", "dismissed"), rewardedEvents)
    }

    @Test
    fun `its banner loads, counts its impression once on screen, and tells a tap on the ad`() {
        val (result, _, events) = loadAndShowBanner("banner-$network")
        assertEquals(network, result.successResultOrNull()!!.information.name)
        assertEquals(listOf("impression $network", "clicked"), events)
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun networks() = listOf(
            arrayOf<Any>("adcolony", "101", "102", false),
            arrayOf<Any>("facebook", "111", "112", true),
            arrayOf<Any>("inmobi", "121", "122", true),
        )
    }
}
