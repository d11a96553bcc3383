/*
 * Retry settings in which every field has a default, so Retry() is valid.
 */
package com.drabenex.xmediator.core.domain.buffer.entities

data class Retry(
    val initialDelayMillis: Long = 10000, // 10 seconds
    val limit: Int = 6,
    val base: Int = 2
)
