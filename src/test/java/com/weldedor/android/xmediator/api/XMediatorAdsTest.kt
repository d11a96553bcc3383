/*
 * Tests the XMediatorAds entry point. startWith must report a session that the back end created. A
 * later core initialize with the same key must then list the started partners. Consent and user
 * properties set on the facade before StandIn.start must appear in the next init request. The
 * request is read from StandIn.backend's recorded init requests.
 */
package com.weldedor.android.xmediator.api

import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XMediatorAdsTest {
    @Test
    fun `startWith reports the session the back end created and starts its partners`() {
        val activity = StandIn.activity()
        var result: InitResult? = null
        XMediatorAds.startWith(activity, "facade-app-key") { result = it }

        // The cast fails the test if startWith reported anything other than success.
        val success = StandIn.await { result } as InitResult.Success
        assertTrue(success.sessionId in StandIn.backend.sessions())
        // The core's start with the same key replays the session and, once they are in, the partners.
        var mediationResult: MediationResult? = null
        // initialize is called inside the awaited block, and the wait ends once its callback has
        // set mediationResult.
        val networks = StandIn.await {
            XMediatorSdk.initialize(activity, "facade-app-key", InitSettings(), {}) { mediationResult = it }
            mediationResult
        }.networks
        // Only names are compared; containsAll ignores order and any other networks that started.
        assertTrue(networks.map { it.name }.containsAll(listOf("facebook", "ironsource", "recording")))
    }

    @Test
    fun `consent set on the facade reaches the next init request`() {
        // Set before StandIn.start so that the init request sent by that start carries it; last()
        // reads the newest request.
        XMediatorAds.setConsentInformation(ConsentInformation(hasUserConsent = false, doNotSell = true))
        StandIn.start()

        val consent = StandIn.backend.initRequests().last()["consent"].asJsonObject
        assertEquals(false, consent["has_user_consent"].asBoolean)
        assertEquals(true, consent["do_not_sell"].asBoolean)
    }

    @Test
    fun `user properties set on the facade reach the next init request`() {
        val customProperties = CustomProperties.Builder().addString("tier", "gold").addFloat("ratio", 0.1f).build()
        XMediatorAds.setUserProperties(UserProperties(userId = "user-7", customProperties = customProperties))
        StandIn.start()

        val userProperties = StandIn.backend.initRequests().last()["user_properties"].asJsonObject
        assertEquals("user-7", userProperties["user_id"].asString)
        assertEquals("gold", userProperties["custom_properties"].asJsonObject["tier"].asString)
        // A float is kept as the float it was given, as getFloat reads it.
        assertEquals(0.1f, customProperties.getFloat("ratio"))
        // The JSON value prints as "0.1", the float's own shortest form, not the widened double
        // 0.10000000149011612.
        assertEquals("0.1", userProperties["custom_properties"].asJsonObject["ratio"].toString())
    }
}
