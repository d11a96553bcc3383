/*
 * Holds two mutable base addresses, exposed as static fields to Java callers.
 */
package com.drabenex.xmediator.core.utils

object HostSupplier {
    @JvmStatic
    var host = "https://api.adtech.example"
    @JvmStatic
    var loggerHost = "https://logs.collector.solarwinds.com"
}
