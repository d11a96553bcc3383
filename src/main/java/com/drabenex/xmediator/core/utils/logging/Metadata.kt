package com.drabenex.xmediator.core.utils.logging

/**
 * Device and user details that appenders attach to what they send.
 */
data class Metadata(val deviceCountry: String, val userID: String)
