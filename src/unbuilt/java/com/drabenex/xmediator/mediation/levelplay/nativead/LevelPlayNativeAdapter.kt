/*
 * Wraps a LevelPlay native ad behind the NativeAdapter contract. The ad object is built once, at
 * construction, with the inner Listener attached. load() asks LevelPlay for an ad, and the
 * Listener callbacks set the ready flag and pass load results to loadListener, and clicks and
 * impressions to showListener. render() copies the loaded ad's assets into the caller's NativeView
 * inside a NativeAdLayout, registers that layout with the ad, and reports which components were
 * filled. destroy() empties the views and clears the listeners and the ad.
 */
package com.drabenex.xmediator.mediation.levelplay.nativead

import android.content.Context
import android.view.ViewGroup
import com.drabenex.xmediator.core.api.NativeView
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.native_.NativeAdapter
import com.drabenex.xmediator.core.domain.native_.NativeAdapterView
import com.drabenex.xmediator.core.domain.native_.NativeComponent
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.levelplay.LevelPlayLoadParams
import com.drabenex.xmediator.mediation.levelplay.getEcpm
import com.drabenex.xmediator.mediation.levelplay.isInvalid
import com.drabenex.xmediator.mediation.levelplay.levelPlay
import com.drabenex.xmediator.mediation.levelplay.toAdapterImpressionInfo
import com.drabenex.xmediator.mediation.levelplay.toExtrasMap
import com.drabenex.xmediator.mediation.levelplay.x3mDescription
import com.ironsource.mediationsdk.ads.nativead.LevelPlayMediaView
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAdListener
import com.ironsource.mediationsdk.ads.nativead.NativeAdLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.UUID

class LevelPlayNativeAdapter(
    private val context: Context,
    private val loadParams: LevelPlayLoadParams,
) : NativeAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    // Last group of a random UUID, used to tell adapter instances apart in logs
    private val adapterId = UUID.randomUUID().toString().split("-").last()
    /**
     * Only onAdLoaded sets this to true, and only when AdInfo is absent or valid; a load failure
     * and destroy set it back to false.
     */
    private var ready = false
    /**
     * Holds the last NativeAdLayout that render returned, so destroy can empty it.
     */
    private var rendererView: ViewGroup? = null
    /**
     * Built while the instance is constructed, so the Listener is already attached before load can
     * be called.
     */
    private val nativeAd: LevelPlayNativeAd = createLevelPlayNative()

    override fun destroy() {
        XMediatorLogger.info(Category.levelPlay) { baseLog("Destroy") }
        ready = false
        rendererView?.removeAllViews()
        rendererView = null
        // The listener is detached from the ad before destroyAd runs, and after that both outward
        // listeners are dropped.
        nativeAd.setListener(null)
        nativeAd.destroyAd()
        loadListener = null
        showListener = null
    }

    override fun isReady() = ready

    /**
     * The result does not come back from this call; it arrives later through Listener.onAdLoaded
     * or Listener.onAdLoadFailed.
     */
    override fun load() {
        XMediatorLogger.info(Category.levelPlay) { baseLog("Load") }
        nativeAd.loadAd()
    }

    override suspend fun render(
        nativeView: NativeView,
        adSpace: String?,
    ): Either<AdapterShowError, NativeAdapterView> {
        XMediatorLogger.info(Category.levelPlay) { baseLog("Render view") }
        return safeRender(nativeView)
    }

    /**
     * With adapterId "a1b2" and adSpace "home", this gives "Native { adapterId: a1b2 adSpace: home
     * } - Load". When adSpace is null, that segment becomes an empty string.
     */
    private fun baseLog(message: String) = "Native { adapterId: $adapterId ${loadParams.adSpace?.let{ "adSpace: $it" }.orEmpty()} } - $message"

    /**
     * Any exception thrown while binding views is caught and returned as ShowFailed with code
     * 100600, so it does not propagate out of render.
     */
    private fun safeRender(nativeView: NativeView): Either<AdapterShowError, NativeAdapterView> {
        return try {
            renderNativeAd(nativeView)
        } catch (exception: Exception) {
            XMediatorLogger.error(Category.levelPlay) {
                baseLog("Render view failed: Exception: ${exception::class.java.simpleName} | message ${exception.message}")
            }
            AdapterShowError.ShowFailed(
                adapterErrorCode = 100600,
            ).error()
        }
    }

    /**
     * The steps run in this order: clear the previous render, wrap nativeView.root in a fresh
     * NativeAdLayout, bind the assets, then register. Registration comes last, so the layout
     * already holds its asset views when it is passed to the ad.
     */
    private fun renderNativeAd(nativeView: NativeView): Either.Success<AdapterShowError, NativeAdapterView> {
        clearPreviousRender()
        val layout = NativeAdLayout(context).apply {
            addView(nativeView.root)
        }
        val components = bindNativeAdToView(nativeAd, layout, nativeView)
        layout.registerNativeAdViews(nativeAd)
        rendererView = layout
        return Either.Success(
            NativeAdapterView(layout, components)
        )
    }

    /**
     * Each asset the ad has is written into the matching view and recorded as a component. A null
     * asset is skipped, and its view is left untouched. If the NativeView has no such view, the
     * component is still recorded and the layout setter receives null. Media depends on the
     * NativeView, not the ad. For example, an ad with only a title and a body, shown in a
     * NativeView that has a media container, yields TITLE_LABEL, BODY_LABEL and MEDIA_VIEW.
     */
    private fun bindNativeAdToView(
        ad: LevelPlayNativeAd,
        layout: NativeAdLayout,
        nativeView: NativeView,
    ): Set<NativeComponent> {
        val components = mutableSetOf<NativeComponent>()
        ad.title?.let {
            components.add(NativeComponent.TITLE_LABEL)
            nativeView.title?.text = it
            layout.setTitleView(nativeView.title)
        }
        ad.body?.let {
            components.add(NativeComponent.BODY_LABEL)
            nativeView.body?.text = it
            layout.setBodyView(nativeView.body)
        }
        ad.advertiser?.let {
            components.add(NativeComponent.ADVERTISER_LABEL)
            nativeView.advertiser?.text = it
            layout.setAdvertiserView(nativeView.advertiser)
        }
        ad.icon?.let {
            components.add(NativeComponent.ICON_IMAGE_VIEW)
            nativeView.icon?.setImageDrawable(it.drawable)
            layout.setIconView(nativeView.icon)
        }
        ad.callToAction?.let {
            components.add(NativeComponent.CALL_TO_ACTION_BUTTON)
            nativeView.callToAction?.text = it
            layout.setCallToActionView(nativeView.callToAction)
        }
        nativeView.media?.let {
            components.add(NativeComponent.MEDIA_VIEW)
            // A new LevelPlayMediaView is added to the media container on every render;
            // clearPreviousRender removes the old one.
            val mediaView = LevelPlayMediaView(context).apply {
                it.addView(this)
            }
            layout.setMediaView(mediaView)
        }
        return components
    }

    /**
     * Returns early on the first render, because the ad has no view binder until a layout has been
     * registered. On later renders it empties the previously registered layout and detaches the
     * old media view from its parent, so media views do not pile up in the container.
     */
    private fun clearPreviousRender() {
        val nativeAdViewBinder = nativeAd.nativeAdViewBinder ?: return
        XMediatorLogger.debug(Category.levelPlay) { baseLog("Clear previous render ad") }
        nativeAdViewBinder.networkNativeAdView?.removeAllViews()
        nativeAdViewBinder.nativeAdViewHolder.mediaView?.removeAllViews()
        nativeAdViewBinder.nativeAdViewHolder.mediaView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    /**
     * A placement name is set only when adSpace is non-null; otherwise the builder keeps its own
     * default.
     */
    private fun createLevelPlayNative(): LevelPlayNativeAd {
        val builder = LevelPlayNativeAd.Builder()
        loadParams.adSpace?.let {
            builder.withPlacementName(it)
        }
        builder.withListener(Listener())
        return builder.build()
    }

    /**
     * Declared inner so it can read and write the adapter's ready flag. The listeners are read
     * when each callback fires, so listeners assigned after construction still receive events.
     */
    private inner class Listener : LevelPlayNativeAdListener {

        override fun onAdClicked(ad: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.debug(Category.levelPlay) { baseLog("Clicked") }
            showListener?.onClicked()
        }

        /**
         * Passes the converted impression info when AdInfo converts to a non-null value. It falls
         * back to the no-argument call when adInfo is null or the conversion yields null.
         */
        override fun onAdImpression(ad: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.info(Category.levelPlay) { baseLog("Impression { ad_info: $adInfo") }
            if (adInfo != null) {
                adInfo.toAdapterImpressionInfo()?.let {
                    showListener?.onNetworkImpression(it)
                    return
                }
            }
            showListener?.onNetworkImpression()
        }

        /**
         * Error fields that are missing map to code -1 and the message "Unknown error".
         */
        override fun onAdLoadFailed(ad: LevelPlayNativeAd?, error: IronSourceError?) {
            XMediatorLogger.info(Category.levelPlay) {
                baseLog("Fail to load. { code: ${error?.errorCode}, Message: ${error?.errorMessage} }")
            }
            ready = false
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    adNetworkErrorCode = error?.errorCode ?: -1,
                    message = error?.errorMessage ?: "Unknown error",
                )
            )
        }

        /**
         * There are three outcomes. A null adInfo marks the adapter ready with no load info.
         * Invalid info reports failure code 100301 with "invalid_ad". Otherwise the adapter
         * becomes ready, with the network name as creativeId and the eCPM converted into an extras
         * map.
         */
        override fun onAdLoaded(ad: LevelPlayNativeAd?, adInfo: AdInfo?) {
            XMediatorLogger.info(Category.levelPlay) { baseLog("Loaded { ad_info: $adInfo, native_ad: ${ad?.x3mDescription()}") }
            if (adInfo != null) {
                if (adInfo.isInvalid) {
                    XMediatorLogger.error(Category.levelPlay) {
                        baseLog("onAdLoaded but ad is invalid. LoadInfo $loadParams - AdInfo $adInfo")
                    }
                    loadListener?.onFailedToLoad(
                        AdapterLoadError.RequestFailed(
                            adNetworkErrorCode = 100301,
                            message = "invalid_ad",
                        )
                    )
                } else {
                    ready = true
                    loadListener?.onLoaded(
                        AdapterLoadInfo(
                            creativeId = adInfo.adNetwork,
                            winnerCpm = adInfo.getEcpm().toExtrasMap(),
                        )
                    )
                }
            } else {
                ready = true
                loadListener?.onLoaded()
            }
        }
    }
}
