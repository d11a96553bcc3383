/*
 * Assembles the WaterfallRequest for one placement from values fixed at construction and data
 * fetched at call time. The caller supplies the bid results, custom properties and stats for each
 * build.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService

/**
 * Builds one placement's waterfall requests: the placement, ad type, flags and banner size are
 * fixed; the session, device, user, networks and consent are read on each build.
 */
internal class WaterfallRequestFactory(
    private val placementId: String,
    private val adType: AdType,
    private val debugMode: Boolean,
    private val verboseLogs: Boolean,
    private val sessionParamsRepository: SessionParamsRepository,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val appStatusProvider: AppStatusProvider,
    private val bannerSize: Banner.Size?,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
) {
    /**
     * Every call re-reads the session id, device, networks, user properties, app status and
     * consent, so two builds may differ. A null bidResults becomes an empty BidResult(), so the
     * request always carries one.
     */
    suspend fun build(bidResults: BidResult?, customProperties: CustomProperties, stats: Map<String, Any>) = WaterfallRequest(
        sessionId = sessionParamsRepository.sessionId,
        test = debugMode,
        verbose = verboseLogs,
        type = adType,
        placementId = placementId,
        customProperties = customProperties,
        bidResults = bidResults ?: BidResult(),
        stats = stats,
        bannerSize = bannerSize,
        appDetails = appDetails,
        device = deviceProvider.get(),
        networks = statsRepository.getNetworks(),
        userProperties = userPropertiesService.getAllProperties(),
        appStatus = appStatusProvider.get(),
        consent = cmpEnrichedConsentRepository.get(),
    )
}
