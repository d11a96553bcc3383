/*
 * Never means no refresh is scheduled; Milliseconds gives the delay.
 */
package com.drabenex.xmediator.core.domain.banner

/**
 * How often a banner loads a new ad while it is shown: never, or after a time in milliseconds.
 */
sealed class AutorefreshTime {
    object Never : AutorefreshTime()

    /**
     * Banner passes value straight to its timer.
     */
    data class Milliseconds(val value: Long) : AutorefreshTime()
}
