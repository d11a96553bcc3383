/*
 * Tests that a start through Initializer reports success, initializes each partner the init answer
 * lists by its classname with the consent params, gives an error for a second app key or an
 * unreachable back end, and uploads and then deletes a stored error report. Each test runs its
 * starts through StandIn.start, which runs the main looper until the init callback comes and, on
 * success, until the partners' mediation result comes too. Some tests clear
 * XMediatorToggles.internalToggles between starts to act as a new process, so only the toggles
 * kept from the earlier answer apply.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorRule
import com.drabenex.xmediator.core.domain.initialization.StandIn.start
import com.drabenex.xmediator.core.utils.XMediatorToggles
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializerTest {
    @Test
    fun `each partner the answer names is initialized through its class with the consent params, and one whose class does not load fails`() {
        val (initResult, mediationResult) = start()

        assertTrue(initResult is InitResult.Success)
        // The !! holds because start waits for a mediation result whenever the init result is
        // Success, which the line above asserts.
        val networks = mediationResult!!.networks
        assertTrue(NetworkInitResult.Success("recording") in networks)
        assertTrue(NetworkInitResult.Failure("missing", InstanceError.InvalidClassname) in networks)
        val params = RecordingNetwork.lastParams!!
        assertEquals("value", params["key"])
        // The partner's params in the answer hold only "key", so the economic-area entry is added
        // by the start itself from consent.
        assertEquals("eea", params["com_drabenex_xmediator_economic_area"])
    }

    @Test
    fun `the toggles of the last init answer gate the next start's steps, before that start's own answer`() {
        start()
        // After the first start the adapter versions are still empty, because that answer's
        // toggles take effect only at the next start.
        assertEquals(emptyMap<String, String>(), DIComponent.adaptersVersionProvider!!.getAdapterVersions())
        // A new process holds no toggles in memory.
        XMediatorToggles.internalToggles = emptySet()
        start()

        assertEquals("1.31.0", DIComponent.adaptersVersionProvider!!.getAdapterVersions()["com.drabenex.xmediator.mediation.prebid_mobile"])
    }

    @Test
    fun `a start with another app key, while one is recorded, gives the re-init error`() {
        val initializer = Initializer()
        start(initializer, appKey = "first-key")

        // Both starts share one Initializer, and the second one's result is ReInit. Because ReInit
        // is not Success, start returns null for the mediation result instead of waiting for it.
        assertEquals(InitResult.Error.ReInit, start(initializer, appKey = "second-key").first)
    }

    @Test
    fun `with the back end stopped a start gives RequestFailed, and a later start succeeds`() {
        val initializer = Initializer()

        // whileStopped restarts the back end in its finally block, so the next start can reach it
        // even though this one failed.
        assertEquals(InitResult.Error.RequestFailed, StandIn.whileStopped { start(initializer).first })
        assertTrue(start(initializer).first is InitResult.Success)
    }

    @Test
    fun `an error report kept on the device goes out with the next start and is then deleted`() {
        start()
        val crash = DIComponent.errorReportFactory.buildCrashReport(IllegalStateException("boom"), ErrorRule("core", "com.drabenex"))
        DIComponent.errorsRepository.save(crash)
        start()

        // Reports go out in the background, so await polls the back end's received reports until
        // one carries the message "boom".
        val details = StandIn.await {
            StandIn.backend.errorReports().map { it["error_details"].asJsonObject }.firstOrNull { it["message"].asString == "boom" }
        }
        assertEquals("crash", details["type"].asString)
        // takeIf gives null while the repository still holds reports, so await keeps polling until
        // it is empty.
        assertEquals(emptyList<Any>(), StandIn.await { DIComponent.errorsRepository.findAll().takeIf { it.isEmpty() } })
    }
}
