/*
 * Takes a rewarded ad through the Unity proxy from create to destroy and checks that the reward
 * arrives between the show and the dismiss. Here show takes no ad space, unlike the interstitial
 * and app-open proxies.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import com.drabenex.android.xmediator.unityproxy.UnityAdEvents
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardedProxyTest {
    @Test
    fun `a rewarded ad made by instance id loads, shows, and Unity hears the reward`() {
        StandIn.start()
        val activity = StandIn.activity()
        val unity = UnityAdEvents()
        val id = RewardedProxy.create(activity, "test-facade-rewarded", false, false, unity)
        RewardedProxy.load(id, null)
        StandIn.await { unity.events.firstOrNull { it is LoadResultDto } }
        assertTrue(RewardedProxy.isReady(id))

        RewardedProxy.show(id, activity)
        StandIn.showFullscreenAd()
        StandIn.await { unity.events.takeIf { "dismissed" in it } }
        // The exact list fixes the order: the reward comes after "showed" and before "dismissed",
        // and no click is recorded.
        assertEquals(listOf("showed", "reward", "dismissed"), unity.names())
        RewardedProxy.destroy(id)
        assertFalse(RewardedProxy.isReady(id))
    }
}
