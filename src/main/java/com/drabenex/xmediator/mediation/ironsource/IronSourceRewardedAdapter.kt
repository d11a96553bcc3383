/*
 * Loads and shows an ironSource demand-only rewarded video by instance id; the SDK answers
 * isReady, so no local ad state is kept. onLoad registers with DemandOnlyListeners and then loads,
 * and onDestroy unregisters the adapter.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.ironsource.mediationsdk.IronSource
import java.lang.ref.WeakReference

/**
 * An ironSource instance loaded by its id alone, through the SDK's demand-only rewarded video
 * calls; the SDK's callbacks, the reward among them, come back through DemandOnlyListeners.
 */
internal class IronSourceRewardedAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    private val loadParams: IronSourceLoadParams,
) : RewardedAdapter() {

    override fun isReady(): Boolean = IronSource.isISDemandOnlyRewardedVideoAvailable(loadParams.instanceId)

    override fun onLoad() {
        val activity = activityWeakReference.get()
            ?: return run { loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY")) }
        // Registration comes before the load, so the SDK's load result and later reward callback
        // can find this adapter by instance id.
        DemandOnlyListeners.add(loadParams.instanceId, this)
        IronSource.loadISDemandOnlyRewardedVideo(activity, loadParams.instanceId)
    }

    override fun onShowed(activity: Activity) {
        IronSource.showISDemandOnlyRewardedVideo(loadParams.instanceId)
    }

    override fun onDestroy() {
        DemandOnlyListeners.remove(loadParams.instanceId, this)
    }
}
