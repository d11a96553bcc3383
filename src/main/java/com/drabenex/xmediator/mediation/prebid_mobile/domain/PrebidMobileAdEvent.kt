/*
 * The callbacks PrebidMobileRenderActivity forwards through its weak reference. Both a missing ad
 * and a controller failure arrive as onInterstitialFailedToShow.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.domain

/**
 * What the render activity tells of the full-screen ad it shows.
 */
interface PrebidMobileAdEvent {
    fun onInterstitialClicked()

    fun onInterstitialClosed()

    fun onInterstitialDisplayed()

    fun onInterstitialFailedToShow(message: String)

    fun onInterstitialReadyForDisplay()
}
