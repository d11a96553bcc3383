package com.drabenex.xmediator.core.domain.buffer

import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.utils.CoroutineDispatchers

/**
 * The buffer service DIComponent builds: AdBufferServiceRefactor does its work, loading ahead the
 * placements that the back end lists in `buffering` once started.
 */
internal class AdBufferServiceDefault(
    dispatchers: CoroutineDispatchers,
    context: Context,
) : AdBufferService by AdBufferServiceRefactor(dispatchers, context.applicationContext as Application)
