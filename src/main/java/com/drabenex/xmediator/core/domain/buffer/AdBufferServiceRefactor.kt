/*
 * Serves ads for a placement by running bidding and then waterfall resolution, either directly or
 * through a background buffer. Before start, getAdBuffered loads on demand in the caller's
 * coroutine. After start, a launched coroutine starts `parallelism` downloader coroutines that
 * read one jobs channel, which is handed to the task manager. Requests, queued jobs and results
 * all travel as BufferEvent messages on the shared bufferEvents channel. The activity reference
 * and the test and verbose flags are fields, so later loads reuse whatever start or the latest
 * getAdBuffered call stored.
 */
package com.drabenex.xmediator.core.domain.buffer

import android.app.Activity
import android.app.Application

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.HttpError
import com.drabenex.xmediator.core.api.listeners.LoadListener
import com.drabenex.xmediator.core.domain.banner.AppVisibilityState
import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.BufferConfiguration
import com.drabenex.xmediator.core.domain.buffer.entities.JobWorking
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import com.drabenex.xmediator.core.domain.buffer.entities.PlacementConfiguration
import com.drabenex.xmediator.core.domain.buffer.utils.BidFactory
import com.drabenex.xmediator.core.domain.buffer.utils.buffer
import com.drabenex.xmediator.core.domain.buffer.utils.ResolveWaterfallFactory
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.short

import java.lang.ref.WeakReference
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The default taskManager is built from the same retryService, bufferEvents and dispatchers
 * parameters, so it and this class share one event channel unless a custom one is passed.
 */
internal class AdBufferServiceRefactor(
    private val dispatchers: CoroutineDispatchers,
    private val application: Application,
    private val retryService: RetryService = RetryService(AppVisibilityState(), dispatchers),
    private val bidFactory: BidFactory = BidFactory,
    private val resolveWaterfallFactory: ResolveWaterfallFactory = ResolveWaterfallFactory,
    private val bufferEvents: Channel<BufferEvent> = Channel(Channel.BUFFERED),
    private val taskManager: TaskManager = TaskManager(retryService, bufferEvents, dispatchers)
) : AdBufferService {

    /**
     * SupervisorJob keeps one failing child, such as a downloader, from cancelling the other
     * coroutines in this scope.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.io)
    /**
     * Starts empty and is overwritten by start and by every getAdBuffered call, so buffered loads
     * use the most recently stored activity.
     */
    private var activityWeakReference: WeakReference<Activity> = WeakReference(null)
    /**
     * Set to true in start and never reset here; it decides whether getAdBuffered goes through the
     * buffer or loads directly.
     */
    private var started = false
    private var test = false
    private var verbose = false

    /**
     * Downloader calls rely on the defaults, so they use the flags stored by start and empty
     * custom properties. The short uuid is passed to both bidding and the waterfall so they share
     * one identifier.
     */
    private suspend fun loadAd(
        placement: Placement,
        customProperties: CustomProperties = CustomProperties(),
        test: Boolean = this.test,
        verbose: Boolean = this.verbose
    ): AdBuffer {
        log { "Loading ${placement}" }
        val uuid = UUID.randomUUID().short()
        val bidResult = bidResult(placement, uuid)
        val resolveWaterfall = createResolveWaterfall(placement, uuid, test, verbose)
        val waterfallResult = resolveWaterfall.resolveFFI(bidResult, customProperties)
        return createAdBuffer(waterfallResult, bidResult, placement)
    }

    private fun createResolveWaterfall(
        placement: Placement,
        uuid: String,
        test: Boolean,
        verbose: Boolean
    ): ResolveWaterfallInterface = resolveWaterfallFactory.createResolveWaterfall(placement, uuid, test, application, verbose, activityWeakReference)

    /**
     * Bidding runs on the io dispatcher regardless of the caller's context.
     */
    private suspend fun bidResult(placement: Placement, uuid: String): BidResult = withContext(dispatchers.io) {
        bidFactory.createBidsDefault(placement, uuid, application, activityWeakReference).invoke()
    }

    private fun createAdBuffer(
        waterfallResult: Either<WaterfallFailure, WaterfallLoaded>,
        bidsResult: BidResult,
        placement: Placement
    ): AdBuffer {
        // Only the waterfall result and bids come from this load; adSizeRequest is given a fixed
        // failure value.
        return AdBuffer(
            adSizeRequest = error(ResolveWaterfallResult.Failure(HttpError.Unexpected("Unexpected flow"))),
            bidResults = bidsResult,
            placement = placement,
            resolveWaterfallResult = waterfallResult
        )
    }

    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType,
        activityWeakReference: WeakReference<Activity>,
        customProperties: CustomProperties,
        loadListener: LoadListener?,
        test: Boolean,
        verbose: Boolean
    ): Either<WaterfallFailure, WaterfallLoaded> {
        val placement = Placement(placementId = placementId, adType = adType)
        this.activityWeakReference = activityWeakReference

        // Without a running buffer there is nothing to ask, so the ad is loaded inline and
        // returned.
        if (!started) {
            val adBuffer = loadAd(placement, customProperties, test, verbose)
            notifyPrebidding(adBuffer, loadListener)
            return adBuffer.toResult()
        }
        // join suspends until the event's job completes, and adBufferResult is read only after
        // that. A null result falls back to a direct load with the caller's custom properties.
        val bufferEvent = BufferEvent.GetAdBuffer(placement = placement)
        bufferEvents.send(bufferEvent)
        bufferEvent.job.join()

        val adBuffer = bufferEvent.adBufferResult
            ?: loadAd(placement, customProperties, test, verbose)
        notifyPrebidding(adBuffer, loadListener)

        return adBuffer.toResult()
    }

    /**
     * This overload returns null in every case.
     */
    override suspend fun getAdBuffered(
        placementId: String,
        adType: AdType
    ): AdBuffer? {
        return null
    }

    /**
     * Fields are assigned before the coroutine is launched, so downloader loads see these values.
     */
    override fun start(
        test: Boolean,
        verbose: Boolean,
        activityWeakReference: WeakReference<Activity>,
        bufferConfiguration: BufferConfiguration
    ) {
        this.test = test
        this.activityWeakReference = activityWeakReference
        this.verbose = verbose
        this.started = true
        log { "Init for ${bufferConfiguration.placementsConfigurations.map { it.placement.placementId }}" }
        coroutineScope.launch {
            // Downloaders are started before any job is queued. With parallelism 3, three
            // coroutines share this channel, and each takes one job at a time.
            val jobs = Channel<JobWorking>(Channel.BUFFERED)
            repeat(bufferConfiguration.concurrency.parallelism) {
                downloader(jobs, bufferEvents)
            }
            taskManager.setLazyJobs(bufferConfiguration.getLazyLoads())
            taskManager.run(jobs, bufferConfiguration.retry)

            // Sends one ReceiveJob per placement copy, in the order produced by createJobs.
            bufferConfiguration.createJobs().forEach { bufferEvents.send(BufferEvent.ReceiveJob(it)) }
        }
    }

    /**
     * Loops until the jobs channel is closed. It marks the job as working before loading, then
     * reports each AdBuffer, filled or not, as a ReceiveResults event.
     */
    internal fun CoroutineScope.downloader(
        jobs: ReceiveChannel<JobWorking>,
        bufferEvents: SendChannel<BufferEvent>
    ): Job = launch {
        for (jobWorking in jobs) {
            jobWorking.working = true
            val adBuffer = loadAd(jobWorking.placement)
            log { "Fill = ${adBuffer.isFill} ${jobWorking.placement}" }
            val bufferEvent = BufferEvent.ReceiveResults(adBuffer)
            bufferEvents.send(bufferEvent)
        }
    }

    /**
     * Non-lazy, non-banner placements are sorted by ascending priority and repeated bufferSize
     * times. For example, B (priority 0, size 1), A (priority 1, size 2) and a banner give [B, A,
     * A].
     */
    internal fun BufferConfiguration.createJobs(): List<Placement> {
        return placementsConfigurations
            .filterNot { it.adType.isBanner() || it.isLazyLoad }
            .sortedBy { it.priority }
            .flatMap { it.flatten() }
    }

    /**
     * Gives the complement of createJobs among non-banners: only lazy placements, with the same
     * ordering and repetition.
     */
    internal fun BufferConfiguration.getLazyLoads(): List<Placement> {
        return placementsConfigurations
            .filterNot { it.adType.isBanner() || it.isLazyLoad.not() }
            .sortedBy { it.priority }
            .flatMap { it.flatten() }
    }

    /**
     * A bufferSize of zero or less makes repeat run no iterations, so the placement yields an
     * empty list.
     */
    private fun PlacementConfiguration.flatten(): List<Placement> {
        val list = mutableListOf<Placement>()
        repeat(bufferSize) {
            list.add(placement)
        }
        return list
    }

    private fun AdType.isBanner(): Boolean {
        return this == AdType.BANNER
    }

    /**
     * The message lambda is called inside the logger's lambda, so the string is built only when
     * the logger evaluates it. The current thread name is appended to the message.
     */
    internal fun log(message: () -> String) {
        XMediatorLogger.info(Category.buffer) {
            "${message()} working in thread ${Thread.currentThread().name}"
        }
    }

    /**
     * Called on both the direct and the buffered paths, so a listener hears about prebidding for
     * every ad served.
     */
    private fun notifyPrebidding(
        adBuffer: AdBuffer,
        loadListener: LoadListener?
    ) {
        loadListener?.onPrebiddingFinished(adBuffer.bidResult.toPrebiddingResult())
    }

}
