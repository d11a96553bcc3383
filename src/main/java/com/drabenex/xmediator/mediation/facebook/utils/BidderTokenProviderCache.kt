/*
 * Caches a bidder token obtained through the injected function, which defaults to
 * BidderTokenProvider::getBidderToken, and needs initialize to store a context first.
 */
package com.drabenex.xmediator.mediation.facebook.utils

import android.content.Context
import com.facebook.ads.BidderTokenProvider
import java.util.concurrent.atomic.AtomicReference

class BidderTokenProviderCache(
    private val getBidderToken: (Context) -> String? = BidderTokenProvider::getBidderToken,
) {
    private var applicationContext: Context? = null
    private val bidderToken = AtomicReference<String?>(null)

    fun initialize(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    suspend fun fetchBidderToken(): String? {
        // Before initialize this always returns null. After that, a cached token is returned if
        // present; a null result is stored as null, so the next call asks the function again.
        return when (val context = applicationContext) {
            null -> null
            else -> (bidderToken.get() ?: getBidderToken(context)).also {
                bidderToken.set(it)
            }
        }
    }
}
