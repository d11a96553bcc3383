/*
 * Follows one banner proxy from create to destroy and checks the view it adds over the activity's
 * content. The view changes reach the view after the calls return, so the test waits before each
 * read of visibility or parent. Unity's side of the exchange is checked through UnityAdEvents.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.UnityAdEvents
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.xmediator.core.domain.initialization.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerProxyTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own listener.
     */
    private val unity = UnityAdEvents()

    @Test
    fun `a banner made by instance id is put over the game at the bottom, shows itself once loaded, hides, shows again and is removed on destroy`() {
        StandIn.start()
        val activity = StandIn.activity()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        val id = BannerProxy.create(activity, "test-banner", 0, 1, false, false, unity)
        // Waits once so that the banner view has been added before it is read as the content's
        // last child.
        StandIn.await { true }
        val view = content.getChildAt(content.childCount - 1)
        // create's arguments place the view at bottom centre, and the view stays hidden until an
        // ad has loaded.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(View.GONE, view.visibility)

        BannerProxy.setAdSpace(id, "lobby")
        BannerProxy.load(id, null)
        StandIn.await { unity.events.firstOrNull { it is LoadResultDto } }
        assertTrue(BannerProxy.isReady(id))
        StandIn.await { view.takeIf { it.visibility == View.VISIBLE } }
        // The ad space set before the load is the one the impression carries.
        assertEquals("lobby", StandIn.await { unity.events.firstOrNull { it is ImpressionDataDto } as ImpressionDataDto? }.adSpace)

        BannerProxy.hide(id)
        StandIn.await { view.takeIf { it.visibility == View.GONE } }
        // This show, given 10 and 20, moves the gravity to top-left and replaces the bottom-centre
        // gravity checked earlier.
        BannerProxy.show(id, 10, 20)
        StandIn.await { view.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(Gravity.TOP or Gravity.LEFT, (view.layoutParams as FrameLayout.LayoutParams).gravity)
        BannerProxy.destroy(id)
        StandIn.await { true }
        // Destroy detaches the view from the content, so its parent is null.
        assertNull(view.parent)
        assertFalse(BannerProxy.isReady(id))
    }
}
