/*
 * Parses Prebid Mobile error text.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.utils

/**
 * Splits a Prebid Mobile error message, "<type>: <reason>", into the error's name (the type), its
 * reason, and a code (the first number in the reason, when it has one).
 */
class PBMErrorParser(message: String?) {
    val errorName: String? = message?.substringBefore(": ")
    val reason: String? = message?.substringAfter(": ", "")?.ifEmpty { null }
    /**
     * "SDK internal error: Timeout 408ms" gives the name "SDK internal error", the reason "Timeout
     * 408ms" and the code 408. A message with no ": " becomes the whole name, with a null reason.
     */
    val adapterCode: Int? = reason?.let { Regex("\\d+").find(it)?.value?.toIntOrNull() }
}
