/*
 * Declares the two entry points for running one placement's waterfall and supplies the class the
 * rest of the code holds for them. ResolveWaterfall does no work itself. Kotlin's by delegation
 * forwards both invoke and resolveFFI to the ResolveWaterfallFastFirstImp in its last parameter.
 * By default that object is built from the other constructor arguments, passed in the same order.
 * A caller that supplies its own ResolveWaterfallFastFirstImp makes those other arguments go
 * unused.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.TimeProvider
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallFailure
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallLoaded
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService

/**
 * One waterfall of a placement: invoke gives its result with the adapter that loaded (none for a
 * no fill), resolveFFI the loaded ad, which a fast-impression pass may still improve.
 */
internal interface ResolveWaterfallInterface {
    /**
     * The Either keeps both outcomes in the return type, so a caller branches on Error
     * (ResolveWaterfallResult.Failure) or Success (ResolveWaterfallResult.Success).
     */
    suspend operator fun invoke(
        bidResults: BidResult?,
        customProperties: CustomProperties,
    ): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>

    /**
     * Failures use WaterfallFailure here. NoFill carries the pass's InternalLoadResult, and
     * RequestError carries the HTTP error of the waterfall request.
     */
    suspend fun resolveFFI(bidResults: BidResult?, customProperties: CustomProperties): Either<WaterfallFailure, WaterfallLoaded>
}

/**
 * The waterfall as DIComponent builds it: its sibling ResolveWaterfallFastFirstImp resolves it.
 */
internal class ResolveWaterfall(
    placementId: String,
    waterfallRequestFactory: WaterfallRequestFactory,
    repository: WaterfallRepository,
    adapterLoader: AdapterLoader,
    dispatchers: CoroutineDispatchers,
    timeProvider: TimeProvider,
    statsRepository: StatsRepository,
    uuid: String,
    notifierService: NotifierService,
    shouldPopulateExtras: Boolean,
    adType: AdType,
    notifiedEcpmService: NotifiedEcpmService,
    private val resolveWaterfallFastFirstImp: ResolveWaterfallFastFirstImp = ResolveWaterfallFastFirstImp(
        placementId, waterfallRequestFactory, repository, adapterLoader, dispatchers, timeProvider, statsRepository,
        uuid, notifierService, shouldPopulateExtras, adType, notifierEcpmService = notifiedEcpmService,
    ),
) : ResolveWaterfallInterface by resolveWaterfallFastFirstImp
