/*
 * Accepts app events without recording them. When the app event tracker toggle is on, each call
 * logs a warning. Otherwise the event is dropped silently.
 */
package com.drabenex.xmediator.core.domain.tracking.appevent

import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class UninitializedAppEventTracker : AppEventTracker {

    override suspend fun track(event: AppEvent) {
        if (XMediatorToggles.isAppEventTrackerEnabled.not()) return
        XMediatorLogger.warning(Category.appEvent) { "AppEventTracker is not initialized, but trying to track $event." }
    }
}
