package com.drabenex.android.xmediator.unityproxy.initialize

import android.os.Looper
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto
import com.drabenex.android.xmediator.unityproxy.dto.NetworkInitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toMediationResultDto
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.initialization.StandIn
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XMediatorSdkProxyTest {
    @Test
    fun `initialize hands Unity's callbacks the session and the partners as DTOs`() {
        // The callbacks may come on another thread, so results pass through AtomicReference and
        // the test awaits a non-null get().
        val initResult = AtomicReference<InitResultDto>()
        val mediationResult = AtomicReference<MediationResultDto>()
        // The SDK keeps the app key of the JVM's first start (XMediatorAdsTest uses the same one).
        XMediatorSdkProxy.initialize(
            StandIn.activity(), "facade-app-key", InitSettingsDto(false, false, "unity-1.0", null, null, null),
            { initResult.set(it) }, { mediationResult.set(it) }
        )

        val init = StandIn.await { initResult.get() }
        assertTrue(init.isSuccess && init.sessionId in StandIn.backend.sessions())
        val networks = StandIn.await { mediationResult.get() }.networks
        // The whole DTO is compared, so the "recording" network must report success with a null
        // error.
        assertEquals(NetworkInitResultDto("recording", true, null), networks.single { it.name == "recording" })
        // Only the error's type code, 4, is checked for the "missing" network.
        assertEquals(4, networks.single { it.name == "missing" }.error?.type)
    }

    @Test
    fun `consent and user properties set through the proxy reach the next init request`() {
        // Both setters run before StandIn.start, so the init request that start triggers is the
        // first that can carry them.
        XMediatorSdkProxy.setConsentInformation(ConsentInformationDto(true, false, true, null, null))
        XMediatorSdkProxy.setUserProperties(UserPropertiesDto("unity-user", null, null, CustomPropertiesDto(mapOf("level" to 3))))
        // Runs whatever the setters posted to the main looper, so the values are in place before
        // the start.
        shadowOf(Looper.getMainLooper()).idle()
        StandIn.start()

        // last() takes the newest request, the one made by the start above.
        val request = StandIn.backend.initRequests().last()
        val consent = request["consent"].asJsonObject
        assertEquals(true, consent["has_user_consent"].asBoolean)
        // Only the two consent keys expected to be true are read back.
        assertEquals(true, consent["is_child_directed"].asBoolean)
        val userProperties = request["user_properties"].asJsonObject
        assertEquals("unity-user", userProperties["user_id"].asString)
        // The custom property keeps its number, 3, through the DTO and into the JSON body.
        assertEquals(3, userProperties["custom_properties"].asJsonObject["level"].asInt)
    }

    @Test
    fun `a failed network's error reaches Unity with its type code and only its own fields`() {
        // Builds the core result by hand and converts it, so no SDK run is needed, with one
        // network for each error kind.
        val result = MediationResult(
            listOf(
                NetworkInitResult.Failure("a", InstanceError.LoadFailed(7, "no_fill", "empty")),
                NetworkInitResult.Failure("b", InstanceError.InvalidConfiguration("app_key")),
                NetworkInitResult.Failure("c", InstanceError.Skipped("paused")),
                NetworkInitResult.Failure("d", InstanceError.Timeout),
            )
        ).toMediationResultDto()

        val errors = result.networks.map { it.error!! }
        // By position the type codes are LoadFailed 0, InvalidConfiguration 5, Skipped 8 and
        // Timeout 2.
        assertEquals(listOf(0, 5, 8, 2), errors.map { it.type })
        // A load failure keeps its adapter code, error name and reason.
        assertEquals(listOf(7, "no_fill", "empty"), with(errors[0]) { listOf(adapterCode, errorName, reason) })
        // Fields of other kinds stay null, so the configuration error has no skipped reason.
        assertEquals(listOf("app_key", null), with(errors[1]) { listOf(invalidConfigurationKey, skippedReason) })
        assertEquals(listOf("paused", null, null), with(errors[2]) { listOf(skippedReason, adapterCode, invalidConfigurationKey) })
        // Timeout has no fields of its own and shows only through its message.
        assertEquals("Timeout.", errors[3].message)
    }
}
