/*
 * Loads one ironSource demand-only banner and reports to the mediation listeners, with the adapter
 * itself acting as the SDK's banner listener. load needs the Activity to still be alive; it
 * creates a layout of the size asked for, wires itself in as that layout's listener and asks the
 * SDK to load the instance. On success the layout becomes view and is recorded in loadedLayouts, a
 * map shared by all adapters of this class. destroy uses that map to check whether this adapter's
 * layout is still the instance's current banner before asking the SDK to destroy it.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyBannerListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * An ironSource banner instance loaded by its id alone, through the SDK's demand-only banner
 * calls, at the size asked for.
 */
internal class IronSourceBannerAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
    private val bannerSize: BannerSize,
) : BannerAdapter, ISDemandOnlyBannerListener {

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * No callback here reports a network impression, so this stays false.
     */
    override var networkImpressionAware: Boolean = false
    /**
     * The layout of the latest load. It is kept before it loads so that a success callback can
     * publish it and destroy can detach it.
     */
    private var bannerLayout: ISDemandOnlyBannerLayout? = null

    override fun load() {
        val activity = activityWeakReference.get()
            ?: return run { loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY")) }
        val layout = IronSource.createBannerForDemandOnly(activity, ISBannerSize(bannerSize.width, bannerSize.height))
        // The listener is set before the load call, so the SDK can route this request's callbacks
        // here.
        layout.bannerDemandOnlyListener = this
        bannerLayout = layout
        IronSource.loadISDemandOnlyBanner(activity, layout, loadParams.instanceId)
    }

    /**
     * The SDK destroys an instance's banner by the instance's id: only the adapter whose banner the
     * instance holds destroys it, not one that failed or whose banner a newer load (a refresh)
     * replaced.
     */
    override fun destroy() {
        // Detaching the listener first keeps late callbacks for this layout from reaching a
        // destroyed adapter.
        bannerLayout?.bannerDemandOnlyListener = null
        // Example: A loads instance "5" and records layoutA; a refresh B loads "5" and overwrites
        // it with layoutB. A.destroy then finds remove("5", layoutA) false and leaves B's banner
        // alive, while B.destroy removes layoutB and destroys the instance's banner.
        bannerLayout?.let { if (loadedLayouts.remove(loadParams.instanceId, it)) IronSource.destroyISDemandOnlyBanner(loadParams.instanceId) }
        bannerLayout = null
        view = null
    }

    override fun onBannerAdLoaded(instanceId: String) {
        XMediatorLogger.info(Category.ironSource) { "onBannerAdLoaded: $instanceId" }
        // The view is set and recorded before onLoaded, so the listener finds it and a later
        // destroy can match it.
        view = bannerLayout
        bannerLayout?.let { loadedLayouts[instanceId] = it }
        loadListener?.onLoaded()
    }

    override fun onBannerAdLoadFailed(instanceId: String, error: IronSourceError) {
        XMediatorLogger.info(Category.ironSource) { "onBannerAdLoadFailed: $instanceId $error" }
        loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = error.errorCode, errorMessage = error.errorMessage))
    }

    override fun onBannerAdShown(instanceId: String) {
        XMediatorLogger.debug(Category.ironSource) { "onBannerAdShown: $instanceId" }
        showListener?.onShowed()
    }

    override fun onBannerAdClicked(instanceId: String) {
        XMediatorLogger.debug(Category.ironSource) { "onBannerAdClicked: $instanceId" }
        showListener?.onClicked()
    }

    override fun onBannerAdLeftApplication(instanceId: String) {
        XMediatorLogger.debug(Category.ironSource) { "onBannerAdLeftApplication: $instanceId" }
    }

    /**
     * Shared by every adapter of this class: maps an instance id to the layout that last loaded
     * for it.
     */
    private companion object {
        val loadedLayouts = ConcurrentHashMap<String, ISDemandOnlyBannerLayout>()
    }
}
