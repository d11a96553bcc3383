/*
 * Builds an auto-loading fullscreen ad for a placement. Each ad gets the shared wrapper factory
 * and a new retry policy that uses the session's fullscreen retry configuration and a timer
 * running on the main dispatcher.
 */
package com.weldedor.android.xmediator

import com.drabenex.xmediator.core.domain.core.AppVisibilityAwareTimer
import com.drabenex.xmediator.core.domain.core.RetryLoad
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.short
import com.weldedor.android.xmediator.fullscreen.FullscreenWrapperFactory
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class AutoLoadingAdFactory<T>(
    private val fullscreenWrapperFactory: FullscreenWrapperFactory<T>
) {
    fun create(placementId: String): AutoLoadingFullscreen<T> =
        AutoLoadingFullscreen(
            fullscreenWrapperFactory,
            placementId,
            RetryLoad(
                SessionParamsRepositoryDefault.fullscreenAdsRetryConfiguration,
                AppVisibilityAwareTimer(
                    CoroutineScope(SupervisorJob() + Dispatchers.Main),
                    taskName = "autoload-retry",
                    uuid = UUID.randomUUID().short()
                )
            )
        )
}
