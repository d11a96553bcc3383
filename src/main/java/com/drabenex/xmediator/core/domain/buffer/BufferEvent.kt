/*
 * Defines the messages related to the ad buffer: a placement job, a produced ad buffer, and a
 * request for a placement's buffer.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.buffer.entities.AdBuffer
import com.drabenex.xmediator.core.domain.buffer.entities.Placement
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job

internal sealed class BufferEvent {

    data class ReceiveJob(
        val placement: Placement,
    ) : BufferEvent()

    data class ReceiveResults(
        val adBuffer: AdBuffer
    ) : BufferEvent()

    data class GetAdBuffer(
        val placement: Placement,
        val job: CompletableJob = Job(),
        var adBufferResult: AdBuffer? = null
    ) : BufferEvent()
}
