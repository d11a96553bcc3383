/*
 * InterstitialAdapter implements show by forwarding it to onShowed with the same activity.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener

/**
 * A full-screen ad that shows over an activity and reports what happens through showListener.
 */
interface Showable {
    var showListener: AdapterShowListener?

    fun show(activity: Activity)
}
