package com.drabenex.xmediator.core.domain.buffer

import android.content.Context
import com.drabenex.xmediator.core.utils.CoroutineDispatchers

/**
 * The buffer of ads loaded ahead for the placements the back end lists in `buffering`. Only its
 * construction is built yet: the loading members come with the ad jobs that fill the buffer.
 */
internal class AdBufferServiceDefault(
    private val dispatchers: CoroutineDispatchers,
    private val context: Context,
)
