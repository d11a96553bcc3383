/*
 * Wraps a millisecond count as a value. Equality and hash use only the count, toString prints the
 * bare number, and the conversion to kotlin.time.Duration uses DurationUnit.MILLISECONDS.
 */
package com.drabenex.xmediator.core.domain.core

import kotlin.time.DurationUnit
import kotlin.time.toDuration

class Duration(private val milliseconds: Long) {
    fun inMilliseconds(): Long {
        return milliseconds
    }

    /**
     * The result is not clamped, so 100 minus 300 gives -200.
     */
    internal operator fun minus(other: Duration): Duration {
        return fromMilliseconds(milliseconds - other.milliseconds)
    }

    fun toKotlinDuration(): kotlin.time.Duration {
        return milliseconds.toDuration(DurationUnit.MILLISECONDS)
    }

    override fun toString(): String {
        return milliseconds.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing classes rejects null and any other type, including subclasses.
        if (javaClass != other?.javaClass) return false

        other as Duration

        return milliseconds == other.milliseconds
    }

    override fun hashCode(): Int {
        return milliseconds.hashCode()
    }

    companion object {
        fun fromMilliseconds(milliseconds: Long): Duration {
            return Duration(milliseconds)
        }

        val ZERO = Duration(0)
    }
}
