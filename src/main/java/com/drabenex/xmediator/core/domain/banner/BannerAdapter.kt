/*
 * What Banner needs from a network's banner: the view to put on screen, listeners for load and
 * show, and the impression-aware flag.
 */
package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A network's banner. Once loaded, view holds the ad; networkImpressionAware tells that the
 * network reports its impressions through showListener.onNetworkImpression.
 */
interface BannerAdapter {
    /**
     * Banner inflates this view after a fill; null means nothing is put in the layout.
     */
    var view: View?
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?
    var networkImpressionAware: Boolean

    fun load()

    fun destroy()
}
