/*
 * Defines this adapter's log category and builds one log line from an ad load failure.
 */
package com.chartboost.mediation.googlebiddingadapter

import com.drabenex.xmediator.core.utils.logging.Category
import com.google.android.gms.ads.LoadAdError

private val logCategory = Category("NW-GOOGLE-VIA-HELIUM")

val Category.Companion.GoogleViaHelium: Category
    get() = logCategory

/**
 * A missing cause shows as "cause null". For example, code 3 and message "No fill" start the line
 * "onAdFailedToLoad: 3 No fill - cause null - ...".
 */
internal fun buildAdFailedToLoadMessage(adError: LoadAdError) = "onAdFailedToLoad: " +
        "${adError.code} ${adError.message} - " +
        "cause ${adError.cause?.message} - " +
        "domain ${adError.domain} - " +
        "responseInfo ${adError.responseInfo}"
