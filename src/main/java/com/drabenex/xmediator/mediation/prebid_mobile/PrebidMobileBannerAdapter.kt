/*
 * Adapts a Prebid Mobile DisplayView to the mediation BannerAdapter contract. load() resolves the
 * parameters for the banner's width and height, then on success builds a DisplayView from the
 * resolved ad unit configuration and bid response and exposes it through view; on failure it
 * reports straight to loadListener. The shared listener object turns DisplayView callbacks into
 * loadListener and showListener calls, so both listeners must be set before load() for events to
 * reach them.
 */
package com.drabenex.xmediator.mediation.prebid_mobile

import android.content.Context
import android.view.View

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileLoadParams
import com.drabenex.xmediator.mediation.prebid_mobile.domain.entities.PrebidMobileParams
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile

import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.api.rendering.DisplayView
import org.prebid.mobile.rendering.bidding.listeners.DisplayViewListener

class PrebidMobileBannerAdapter(
    private val loadParams: PrebidMobileLoadParams,
    private val context: Context,
    private val bannerSize: BannerSize,
    val logTag: String
) : BannerAdapter {
    /**
     * Kept apart from view so destroy() can call DisplayView.destroy() after view is cleared.
     */
    private var bannerView: DisplayView? = null

    override var view: View? = null
    override var loadListener: LoadableListener? = null

    /**
     * True because onAdDisplayed forwards the network's own impression through
     * showListener.onNetworkImpression().
     */
    override var networkImpressionAware = true
    override var showListener: AdapterShowListener? = null

    override fun load() {
        // Results arrive in a callback, so view stays null until the Success branch runs.
        PrebidMobileParams.createFrom(loadParams, bannerSize.width, bannerSize.height, true) { prebidResult ->
            when (prebidResult) {
                is Either.Success -> {
                    XMediatorLogger.info(Category.prebidMobile) { "$logTag onParamSuccess" }
                    // Loaded is not reported here; only the listener's onAdLoaded calls
                    // loadListener.onLoaded().
                    bannerView = DisplayView(context, listener, prebidResult.value.adUnitConfiguration, prebidResult.value.bidResponse)
                    this@PrebidMobileBannerAdapter.view = bannerView
                }

                is Either.Error -> {
                    XMediatorLogger.warning(Category.prebidMobile) { "$logTag onFailedToResolveAdm with error: ${prebidResult.error}" }
                    // The parameter error is passed through as is, with no wrapping.
                    loadListener?.onFailedToLoad(prebidResult.error)
                }
            }
        }
    }

    override fun destroy() {
        XMediatorLogger.info(Category.prebidMobile) { "$logTag onDestroy" }
        bannerView?.destroy()
        // Only view is cleared here; bannerView keeps its reference.
        view = null
    }

    /**
     * Initialized at construction, before load() can pass it to a DisplayView.
     */
    private val listener = object : DisplayViewListener {
        override fun onAdLoaded() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onLoad" }
            loadListener?.onLoaded()
        }

        override fun onAdDisplayed() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onDisplayed" }
            showListener?.onNetworkImpression()
        }

        override fun onAdFailed(exception: AdException) {
            XMediatorLogger.warning(Category.prebidMobile) { "$logTag onAdFailed with error: ${exception.message}" }
            // Only the exception message is kept, so a null message gives a RequestFailed with no
            // text.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, exception.message, null))
        }

        override fun onAdClicked() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onClicked" }
            showListener?.onClicked()
        }

        override fun onAdClosed() {
            XMediatorLogger.info(Category.prebidMobile) { "$logTag onClosed" }
            showListener?.onDismissed()
        }
    }
}
