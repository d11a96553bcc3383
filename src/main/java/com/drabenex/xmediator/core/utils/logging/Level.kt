/*
 * The four severities a log line can carry; AdTypeLogger maps each one to an XMediatorLogger call.
 */
package com.drabenex.xmediator.core.utils.logging

enum class Level {
    DEBUG,
    INFO,
    WARN,
    ERROR,
}
