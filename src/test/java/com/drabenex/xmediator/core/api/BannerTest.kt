/*
 * Checks four things about the core Banner: it refreshes only while on screen, a failed load is
 * retried with growing delays, and two timers fire tasks that schedule themselves again. passTime
 * drives time by the main looper's clock, while real sleeps let work on other threads finish. The
 * three lists record the listener's calls in order, so the assertions count and index them.
 */
package com.drabenex.xmediator.core.api

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.domain.banner.Timer
import com.drabenex.xmediator.core.domain.core.AppVisibilityAwareTimer
import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.StandIn
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.rendering.DisplayView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    private val loaded = mutableListOf<LoadResult>()
    private val failures = mutableListOf<LoadError>()
    private val impressions = mutableListOf<ImpressionData>()

    private val listener = object : Banner.Listener {
        override fun onLoaded(loadResult: LoadResult) { loaded += loadResult }
        override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { failures += loadError }
        override fun onImpression(impressionData: ImpressionData) { impressions += impressionData }
        override fun onClicked() = Unit
    }

    private val activity = StandIn.activity()

    @Before
    fun start() {
        StandIn.start()
    }

    /**
     * Every banner gets the shared listener and starts loading at once, so each test begins by
     * waiting for a load or a failure.
     */
    private fun create(placementId: String) = Banner.create(activity, placementId, Banner.Size.Phone).apply {
        listener = this@BannerTest.listener
        load()
    }

    /**
     * Lets the app's time pass on the main thread, then runs it a while for a load it started to end.
     */
    private fun passTime(millis: Long) {
        // idleFor advances the paused looper's clock and runs the tasks now due. The fifty 20 ms
        // sleeps, about one second of real time, let background work finish and post its results
        // back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        repeat(50) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Searches depth-first for the first DisplayView, so tests can tell one rendered ad from the
     * next by identity.
     */
    private fun View.adView(): View? =
        if (this is DisplayView) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).adView() } }

    @Test
    fun `a banner refreshes after the back end's refresh time only while it is on screen, and counts each ad's impression there`() {
        val banner = create("test-banner")
        StandIn.await { loaded.firstOrNull() }
        assertTrue(banner.isReady)
        val firstAd = banner.view.adView()
        // 1200 ms pass while the banner is off screen, and neither a second load nor an impression
        // may follow.
        passTime(1200)
        assertEquals(1, loaded.size)
        assertTrue(impressions.isEmpty())

        // Putting the view on screen is what starts the impression and the refresh.
        activity.setContentView(banner.view)
        StandIn.await { impressions.firstOrNull() }
        // Another second on screen must bring the second load and its impression.
        passTime(1000)
        StandIn.await { loaded.getOrNull(1) }
        StandIn.await { impressions.getOrNull(1) }
        // The refresh replaced the rendered ad rather than reusing it.
        assertNotSame(firstAd, banner.view.adView())
        // At least two impression notifications reached the back end, one for each ad.
        assertTrue(StandIn.notifications("test-banner", "impression").count { it == "impression" } >= 2)
        banner.destroy()
    }

    @Test
    fun `a failed load is tried again after the retry delays, each the last times the multiplier, up to the longest`() {
        val configuration = SessionParamsRepositoryDefault.retryLoadConfiguration
        // Starts at 400 ms with a multiplier of 2 and a cap of 1000, so the delays run 400, then
        // 800, then 1600 capped to 1000.
        SessionParamsRepositoryDefault.retryLoadConfiguration = RetryLoadConfiguration.Enabled(400, 2f, 1000)
        try {
            val banner = create("unknown-banner-placement")
            StandIn.await { failures.firstOrNull() }
            // For each delay the clock stops 200 ms short and no retry may have happened yet, then
            // the last 200 ms must bring the next failure.
            for (delay in listOf(400L, 800L, 1000L)) {
                val tries = failures.size
                passTime(delay - 200)
                assertEquals(tries, failures.size)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                // getOrNull(tries) waits for exactly one more failure than this step began with.
                StandIn.await { failures.getOrNull(tries) }
            }
            // Every try, the first and each retry, fails as RequestFailed because the placement is
            // unknown.
            assertTrue(failures.all { it is LoadError.RequestFailed })
            banner.destroy()
        } finally {
            // Puts back the shared setting so that later tests see the usual retry policy.
            SessionParamsRepositoryDefault.retryLoadConfiguration = configuration
        }
    }

    @Test
    fun `a refresh that the refresh timer's task schedules again fires`() {
        // On its first run the task schedules again from inside itself. 1000 ms covers both 400 ms
        // waits, so two firings show that the inner schedule was kept.
        val timer = Timer(Dispatchers.Main, taskName = "Autorefresh", uuid = "test")
        var fired = 0
        timer.schedule(400) { fired++; if (fired == 1) timer.schedule(400) { fired++ } }
        passTime(1000)
        assertEquals(2, fired)
    }

    @Test
    fun `a retry that the retry timer's task schedules again fires`() {
        // The same check for the retry timer, which runs on a coroutine scope bound to the main
        // dispatcher.
        val timer = AppVisibilityAwareTimer(CoroutineScope(Dispatchers.Main), taskName = "Retry load", uuid = "test")
        var fired = 0
        timer.schedule(400) { fired++; if (fired == 1) timer.schedule(400) { fired++ } }
        passTime(1000)
        assertEquals(2, fired)
    }
}
