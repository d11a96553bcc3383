/*
 * Adds a show variant that also receives the ad space as a string.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity

/**
 * An adapter whose network also takes the ad space (the app's name for the place in it) the ad
 * is shown in.
 */
interface ShowableFromAdSpace {
    fun onShowed(activity: Activity, adSpace: String)
}
