/*
 * TaskManager serializes all buffer work through one channel of BufferEvents, read by a single
 * coroutine. A ReceiveJob sends the placement to the downloaders. A ReceiveResults either queues
 * the ad or counts a failure and schedules a retry. A GetAdBuffer takes the oldest ad, wakes its
 * waiter, and starts a replacement load. setLazyJobs and run must be called before events flow;
 * lazy placements load only after their first GetAdBuffer.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.JobWorking
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.entities.Retry
import com.drabenex.xmediator.core.domain.buffer.utils.buffer
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

/**
 * Keeps the buffer: it hands each placement to load to the downloaders, keeps the ads they load,
 * gives the oldest one of a placement to whoever asks for it (and loads another in its place), and
 * loads again, after the retry's growing delay and up to its limit, a placement that got none. A
 * lazy placement starts loading when it is first asked for.
 */
internal class TaskManager(
    private val retryService: RetryService,
    private val bufferEvents: Channel<BufferEvent>,
    dispatchers: CoroutineDispatchers,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the event loop or the reload launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.io)
    /**
     * A FIFO queue per placement: ads are added at the end and taken from the front.
     */
    private val buffered = mutableMapOf<Placement, ArrayDeque<AdBuffer>>()
    /**
     * Consecutive failures per placement; a fill removes the entry, so the count starts again.
     */
    private val failures = mutableMapOf<Placement, Int>()
    /**
     * Lazy placements not yet started; each is removed when first asked for.
     */
    private var lazyJobs: List<Placement> = emptyList()

    /**
     * Replaces the whole list; it does not add to it.
     */
    fun setLazyJobs(placements: List<Placement>) {
        lazyJobs = placements
    }

    /**
     * Handles the buffer's events one at a time, in a coroutine of its own.
     */
    fun run(jobs: SendChannel<JobWorking>, retry: Retry) {
        // A single loop handles every event in order, so buffered, failures and lazyJobs are only
        // touched by it.
        scope.launch {
            for (event in bufferEvents) {
                when (event) {
                    is BufferEvent.ReceiveJob -> jobs.send(JobWorking(event.placement))
                    is BufferEvent.ReceiveResults -> receive(event.adBuffer, retry)
                    is BufferEvent.GetAdBuffer -> {
                        // The oldest ad, or null when the placement has none queued.
                        event.adBufferResult = buffered[event.placement]?.removeFirstOrNull()
                        // The result is set before the job completes, so the waiter finds it when
                        // it wakes.
                        event.job.complete()
                        // A reload starts only when an ad was taken, which keeps one load in place
                        // of each ad given.
                        if (event.adBufferResult != null) loadAgain(event.placement)
                        // Runs even when no ad was taken, so a lazy placement's first request
                        // starts its loading.
                        startLazyJobs(event.placement)
                    }
                }
            }
        }
    }

    /**
     * A fill is queued and clears the failures; a failure is counted and retried with exponential
     * backoff until the limit.
     */
    private suspend fun receive(adBuffer: AdBuffer, retry: Retry) {
        val placement = adBuffer.placement
        if (adBuffer.isFill) {
            failures.remove(placement)
            buffered.getOrPut(placement) { ArrayDeque() }.addLast(adBuffer)
            return
        }
        // The first failure makes the count 1.
        val failed = (failures[placement] ?: 0) + 1
        failures[placement] = failed
        // With a limit of 3, failures 1 to 3 are retried and the fourth stops; the count stays
        // until a fill clears it.
        if (failed > retry.limit) {
            XMediatorLogger.info(Category.buffer) { "No more retries for $placement" }
            return
        }
        // For example, with an initial delay of 1000 ms and a base of 2, failures 1, 2 and 3 wait
        // 1000, 2000 and 4000 ms.
        val delay = retry.initialDelayMillis * retry.base.toDouble().pow(failed - 1).toLong()
        // The retry comes back as a ReceiveJob, so it goes through the event loop like any other
        // load.
        retryService.doOnRetry(delay) { bufferEvents.send(BufferEvent.ReceiveJob(placement)) }
    }

    private fun loadAgain(placement: Placement) {
        // Sent from a new coroutine, so the loop that reads this channel is never suspended
        // sending to it.
        scope.launch { bufferEvents.send(BufferEvent.ReceiveJob(placement)) }
    }

    private fun startLazyJobs(placement: Placement) {
        // Every entry equal to the placement is started, so a placement listed twice starts two
        // loads; the rest stay waiting.
        val (started, waiting) = lazyJobs.partition { it == placement }
        lazyJobs = waiting
        started.forEach { loadAgain(it) }
    }
}
