/*
 * Holds a single parallelism count for the buffer configuration.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

internal data class Concurrency(
    val parallelism: Int
)
