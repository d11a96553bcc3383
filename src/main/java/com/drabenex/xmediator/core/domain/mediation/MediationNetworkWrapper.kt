/*
 * Gives each mediated network one shared start per session. CachingMediationNetworkWrapperProvider
 * keeps one MediationNetworkWrapper per class name, and MediationNetworkWrapperFactory builds each
 * one with the shared stats, consent and clock. initialize merges the partner's params with the
 * current consent, runs the network's own start on the main dispatcher under a timeout, and times
 * a success into the stats. A mutex orders concurrent callers, and only a success is stored, so
 * after a timeout or failure the next call tries again.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.api.entities.InstanceError
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingInitializableNetworkProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.lang.ref.WeakReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One network of the session: initialized once, on the main thread, with the partner's params and
 * the consent the network reads under its `com_drabenex_xmediator_*` keys. Later calls get the
 * first result.
 */
internal class MediationNetworkWrapper(
    val network: MediationNetwork,
    private val dispatchers: CoroutineDispatchers,
    private val statsRepository: StatsRepository,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val timeProvider: TimeProvider,
) {
    /**
     * Held for the whole start, so a second caller waits and then finds the first caller's success
     * instead of starting the network twice.
     */
    private val mutex = Mutex()
    /**
     * Null until a start succeeds, and errors are never stored here.
     */
    private var initResult: Either<InstanceError, Unit>? = null

    suspend fun initialize(
        partner: InitPartner,
        timeoutMillis: Long,
        context: Context,
        activity: WeakReference<Activity>,
    ): Either<InstanceError, Unit> = mutex.withLock {
        // A stored success returns at once, with no new timeout and no new stats entry.
        initResult ?: run {
            val start = timeProvider.nowInMilliseconds()
            // On a duplicate key, the consent value replaces the partner's.
            val params = partner.params + consentParams()
            // The timeout also covers the wait for the main thread, not only the network's start;
            // a null result means time ran out.
            val result = withTimeoutOrNull(timeoutMillis) {
                withContext(dispatchers.main) { network.initialize(params, context, activity) }
            }
            val outcome: Either<InstanceError, Unit> = when (result) {
                null -> Either.Error(InstanceError.InitTimeout)
                is Either.Error -> Either.Error(result.error.toInstanceError())
                is Either.Success -> {
                    // Only a success is timed into the stats: a start at 5000 that finishes at
                    // 5320 records 320 ms under the partner name.
                    statsRepository.addInitializedNetwork(partner.name, timeProvider.nowInMilliseconds() - start)
                    Either.Success(Unit)
                }
            }
            // The outcome is returned rather than initResult, so a failure still reaches this
            // caller while the next caller is free to retry.
            outcome.also { if (it is Either.Success) initResult = it }
        }
    }

    /**
     * Consent is read afresh on every call. Each value goes in only when known, so with no consent
     * information the map is empty, and the economic area goes in as its value field.
     */
    internal suspend fun consentParams(): Map<String, Any> {
        val cmpEnrichedConsent = cmpEnrichedConsentRepository.get()
        val consent = ConsentConfiguration.from(cmpEnrichedConsent)
        return buildMap<String, Any> {
            cmpEnrichedConsent.consentInformation.isChildDirected?.let { put("com_weldedor_xmediator_is_child_directed", it) }
            consent.hasUserConsent?.let { put("com_drabenex_xmediator_has_user_consent", it) }
            consent.doNotSell?.let { put("com_drabenex_xmediator_do_not_sell", it) }
            consent.economicArea?.let { put("com_drabenex_xmediator_economic_area", it.value) }
        }
    }
}

internal class MediationNetworkWrapperFactory(
    private val dispatchers: CoroutineDispatchers,
    private val statsRepository: StatsRepository,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val timeMeasurementTimeProvider: TimeProvider,
) {
    /**
     * Each call makes a new wrapper with its own lock and stored result, so only the caching
     * provider keeps one per network.
     */
    fun create(network: MediationNetwork) =
        MediationNetworkWrapper(network, dispatchers, statsRepository, cmpEnrichedConsentRepository, timeMeasurementTimeProvider)
}

/**
 * One wrapper per network class for the whole session, so a network is loaded and initialized once.
 */
internal class CachingMediationNetworkWrapperProvider(
    private val networkProvider: ReflectingInitializableNetworkProvider,
    private val mediationFactory: MediationNetworkWrapperFactory,
) {
    private val wrappers = mutableMapOf<String, MediationNetworkWrapper>()

    /**
     * Synchronized so that two threads asking for the same class name share one wrapper. A lookup
     * error is returned without being cached, so the next get looks the class up again.
     */
    @Synchronized
    fun get(classname: String): Either<InstanceError, MediationNetworkWrapper> =
        wrappers[classname]?.let { Either.Success(it) }
            ?: when (val network = networkProvider.getNetwork(classname)) {
                is Either.Error -> Either.Error(network.error)
                is Either.Success -> Either.Success<InstanceError, MediationNetworkWrapper>(mediationFactory.create(network.value).also { wrappers[classname] = it })
            }
}
