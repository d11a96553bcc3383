/*
 * Buffers log lines between sends. Any coroutine sends into channel, a collector launched in scope
 * appends each message to a bounded queue, and drain takes everything and empties the queue.
 */
package com.drabenex.xmediator.core.domain.papertrail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

/**
 * Collects the messages sent to `channel` until the next `drain`, keeping the newest
 * `capacity` ones when more arrive between two drains.
 */
internal class LogBatcher(scope: CoroutineScope, private val capacity: Int = 1000) {
    val channel = Channel<LogMessage>(Channel.UNLIMITED)
    private val pending = ArrayDeque<String>()

    init {
        scope.launch {
            channel.consumeEach { logMessage ->
                synchronized(pending) {
                    // A full queue drops its oldest entry first: with capacity 3 and messages a,
                    // b, c, d, the next drain returns b, c, d.
                    if (pending.size == capacity) pending.removeFirst()
                    pending.addLast(logMessage.message)
                }
            }
        }
    }

    /**
     * The copy and the clear happen under one lock, so no message can land between them and be
     * lost.
     */
    fun drain(): List<String> = synchronized(pending) { pending.toList().also { pending.clear() } }

    data class LogMessage(val message: String)
}
