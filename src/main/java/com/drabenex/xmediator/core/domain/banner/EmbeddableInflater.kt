/*
 * Holds a banner's view, and puts one ad's view in it at a time.
 */
package com.drabenex.xmediator.core.domain.banner

import android.view.View

/**
 * A loaded ad's view, to be put in a banner's view.
 */
internal class Embeddable(val view: View)

/**
 * Holds a banner's view and puts the ad to show in it, one at a time.
 */
internal interface EmbeddableInflater {
    /**
     * Banner reads this once at construction and fails when it is null.
     */
    var view: ViewVisibilityFrameLayout?

    fun inflate(embeddable: Embeddable)

    fun destroy()
}
