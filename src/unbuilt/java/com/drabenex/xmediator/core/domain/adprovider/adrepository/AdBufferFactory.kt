/*
 * Builds a VisibilityBuffer for one cache type from a new AppVisibility and the given dispatchers,
 * with a callback that sends each message through AdRepositoryLogger under the type's short code
 * plus "(filler)", e.g. "itt(filler)".
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository

import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.utils.AdRepositoryLogger
import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.buffer.VisibilityBuffer
import com.drabenex.xmediator.core.utils.CoroutineDispatchers

internal fun createBuffer(
    coroutineDispatchers: CoroutineDispatchers,
    adCacheType: AdCacheType
) = VisibilityBuffer(
    AppVisibility(),
    coroutineDispatchers
) { message: String ->
    AdRepositoryLogger.log("$adCacheType(filler)") { message }
}
