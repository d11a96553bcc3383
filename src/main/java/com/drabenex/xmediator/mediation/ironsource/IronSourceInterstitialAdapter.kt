/*
 * Loads and shows an ironSource demand-only interstitial by instance id, asking the SDK for
 * readiness each time, so it keeps no local ad state. onLoad registers with DemandOnlyListeners
 * before the SDK load, so the load result finds this adapter, and onDestroy unregisters it.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.ironsource.mediationsdk.IronSource
import java.lang.ref.WeakReference

/**
 * An ironSource instance loaded by its id alone, through the SDK's demand-only interstitial calls;
 * the SDK's callbacks come back through DemandOnlyListeners.
 */
internal class IronSourceInterstitialAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
) : InterstitialAdapter() {

    override fun isReady(): Boolean = IronSource.isISDemandOnlyInterstitialReady(loadParams.instanceId)

    override fun onLoad() {
        val activity = activityWeakReference.get()
            ?: return run { loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY")) }
        DemandOnlyListeners.add(loadParams.instanceId, this)
        IronSource.loadISDemandOnlyInterstitial(activity, loadParams.instanceId)
    }

    override fun onShowed(activity: Activity) {
        IronSource.showISDemandOnlyInterstitial(loadParams.instanceId)
    }

    override fun onDestroy() {
        DemandOnlyListeners.remove(loadParams.instanceId, this)
    }
}
