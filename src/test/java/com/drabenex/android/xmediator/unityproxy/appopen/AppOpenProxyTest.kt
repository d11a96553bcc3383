/*
 * Takes the app-open proxy through its whole lifecycle by the string id that create returns, with
 * UnityAdEvents in place of the Unity listener. Each block given to await stays null until the
 * awaited event has arrived.
 */
package com.drabenex.android.xmediator.unityproxy.appopen

import com.drabenex.android.xmediator.unityproxy.UnityAdEvents
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppOpenProxyTest {
    @Test
    fun `an app-open ad made by instance id loads, shows in an ad space, and Unity hears its impression`() {
        StandIn.start()
        val activity = StandIn.activity()
        val unity = UnityAdEvents()
        // The placement "app-open-max" is what the impression's placementId is checked against
        // below.
        val id = AppOpenProxy.create(activity, "app-open-max", false, false, unity)
        AppOpenProxy.load(id, null)
        StandIn.await { unity.events.firstOrNull { it is LoadResultDto } }
        assertTrue(AppOpenProxy.isReady(id))

        AppOpenProxy.show(id, activity, "launch")
        // takeIf gives null until "dismissed" is in the list, so the wait ends only after the ad
        // closed.
        StandIn.await { unity.events.takeIf { "dismissed" in it } }
        // names() drops the load result and the impression DTOs, so this also proves that no click
        // and no reward were recorded.
        assertEquals(listOf("showed", "dismissed"), unity.names())
        assertEquals("app-open-max", unity.events.filterIsInstance<ImpressionDataDto>().single().placementId)
        AppOpenProxy.destroy(id)
        // Once destroyed, the id no longer counts as ready.
        assertFalse(AppOpenProxy.isReady(id))
    }
}
