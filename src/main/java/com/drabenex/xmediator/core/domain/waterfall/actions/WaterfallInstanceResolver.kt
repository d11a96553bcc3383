/*
 * Runs the sequential load loop of one waterfall and keeps its per-instance results where stop can
 * read them from another caller mid-run. Each resolve call writes into a fresh synchronized list
 * and publishes it through the volatile field. stop sets a volatile flag that the loop checks only
 * before each instance. Both copy the list while holding its lock, since iterating a
 * synchronizedList needs that lock.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InternalInstanceResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.milliseconds

/**
 * Loads a waterfall's instances one after the other, in the back end's order, until one loads:
 * that one's adapter and configuration are handed back, and the instances after it stay unused. A
 * failed instance gives way to the next. Each load may take at most the time left until the
 * waterfall's confidence deadline (the time of the request plus its confidence timeout); once it
 * is past, the instances not tried stay unused.
 */
internal class WaterfallInstanceResolver(
    private val timeProvider: TimeProvider,
    private val adapterLoader: AdapterLoader,
    private val uuid: String,
) {
    /**
     * Holds the list of the current or latest resolve call, so stop reports that run.
     */
    @Volatile
    private var results: MutableList<InternalInstanceResult> = Collections.synchronizedList(mutableListOf())

    /**
     * Read by the loop before each instance; once true, every remaining instance is recorded as
     * Unused.
     */
    @Volatile
    private var stopped = false

    @Suppress("LongParameterList", "UNUSED_PARAMETER")
    suspend fun resolve(
        lifecycleId: String,
        instancesToLoad: List<WaterfallAdapterConfiguration>,
        waterfallSuccessAdapter: AtomicReference<Loadable>,
        waterfallSuccessLoadedConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        confidenceDeadlineInMillis: Long,
        confidenceThreshold: Int,
        maxWaterfallEcpm: AtomicInteger,
        notifyParamsAtomicR: AtomicReference<MutableMap<String, Any>>,
        previousSuccessInstance: PreviousSuccessInstance?,
    ): List<InternalInstanceResult> {
        // Cleared so that a stop from an earlier run does not mark every instance of this run
        // Unused.
        stopped = false
        // A new list per call keeps earlier runs out of the result, and publishing it lets stop
        // see this run.
        val results = Collections.synchronizedList(mutableListOf<InternalInstanceResult>()).also { this.results = it }
        for (configuration in instancesToLoad) {
            // The deadline may have wrapped around Long.MAX_VALUE; the difference has not.
            val timeLeft = confidenceDeadlineInMillis - timeProvider.nowInMilliseconds()
            // Skipped instances still get an entry, so the returned list has one result per
            // configuration, in order. For example, with three instances of which the second
            // loads, the list is Failure, Success, Unused.
            if (stopped || waterfallSuccessAdapter.get() != null || timeLeft <= 0) {
                results += InternalInstanceResult.Unused(configuration.toInstanceInformation())
                continue
            }
            // Taken right before the load, so a Failure's latency covers only the adapter load.
            // For example, with a deadline of 10000 and a current time of 9400, the load gets 600
            // ms.
            val start = timeProvider.nowInMilliseconds()
            results += when (val loaded = adapterLoader.load(configuration, timeLeft)) {
                is Either.Error -> InternalInstanceResult.Failure(
                    configuration.toInstanceInformation(), (timeProvider.nowInMilliseconds() - start).milliseconds, loaded.error,
                )
                is Either.Success -> when (val result = loaded.value) {
                    is AdapterLoadResult.Success -> {
                        // Setting the shared reference is what makes the later iterations pass the
                        // check above and become Unused.
                        waterfallSuccessAdapter.set(result.adapter)
                        waterfallSuccessLoadedConfiguration.set(configuration)
                        result.toSuccessReport(configuration)
                    }
                    is AdapterLoadResult.Failure -> result.toFailureReport(configuration)
                }
            }
            // Runs only for attempted instances, because Unused entries skip it through continue;
            // it logs the class name of the entry just appended.
            XMediatorLogger.info(Category.waterfall) { "(lid:$lifecycleId) ($uuid) ${configuration.name}: ${results.last().javaClass.simpleName}" }
        }
        // Copied under the list's lock so a concurrent stop cannot interleave.
        return synchronized(results) { results.toList() }
    }

    /**
     * Stops the resolution under way and gives the results it had so far.
     */
    fun stop(): List<InternalInstanceResult> {
        // Does not interrupt a load already running. The snapshot below lacks entries the loop has
        // not appended yet.
        stopped = true
        return results.let { synchronized(it) { it.toList() } }
    }
}
