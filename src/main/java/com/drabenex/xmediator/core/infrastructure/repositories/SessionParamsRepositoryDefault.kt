/*
 * Holds one process-wide, mutable set of session values: session id, init and stats parameters,
 * partner list and the retry settings for banner and fullscreen loads. Each starts from a built-in
 * default until other code reassigns it.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.core.RetryLoadConfiguration
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitParams
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

internal object SessionParamsRepositoryDefault : SessionParamsRepository {
    override var sessionId: String = ""

    override var initParams = InitParams(
        5000L,
        5000L,
        10000L
    )

    override var statsParams = StatsParams(
        24,
        168
    )

    override var partners: List<Partner> = emptyList()

    /**
     * Typed as Enabled, so only an enabled retry configuration can be stored here.
     */
    override var retryLoadConfiguration: RetryLoadConfiguration.Enabled = RetryLoadConfiguration.bannerDefault()

    override var fullscreenAdsRetryConfiguration: RetryLoadConfiguration.Enabled = RetryLoadConfiguration.fullscreenAdsDefault()
}
