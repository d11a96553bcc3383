/*
 * Adapts a full-screen loader to the rewarded-ad contract. onLoad takes the weakly held activity,
 * claims the unit id in a set shared by all instances and hands loading to the full-screen
 * adapter. onShowed attaches the reward and show listeners, then shows. A claimed unit id stays
 * blocked for every instance until the claiming instance's onDestroy releases it.
 */
package com.drabenex.xmediator.mediation.mintegral

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.mintegral.domain.FullScreenCustomAdapter
import com.drabenex.xmediator.mediation.mintegral.utils.mintegral
import java.lang.ref.WeakReference

class MintegralRewardedAdapter(
    private val loadParams: MintegralLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val fullScreenCustomAdapter: FullScreenCustomAdapter
) : RewardedAdapter() {

    companion object {
        // Unit ids claimed by any instance; a second load of the same unit is rejected
        private val adUnitsInUse = hashSetOf<String>()
    }

    /**
     * Set only by the instance that claimed the unit id, so onDestroy releases the id and destroys
     * only what this instance took, and a rejected duplicate never frees another instance's claim.
     */
    private var wasAdded = false

    private fun loadFullscreen(activity: Activity) {
        // The listener is attached before load so that load callbacks reach it.
        fullScreenCustomAdapter.setLoadListener(loadListener)
        fullScreenCustomAdapter.load(activity, loadParams)
    }

    override fun isReady(): Boolean = fullScreenCustomAdapter.isReady

    override fun onDestroy() {
        XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onDestroy unitId: ${loadParams.unitId}" }
        if (wasAdded) {
            adUnitsInUse.remove(loadParams.unitId)
            fullScreenCustomAdapter.destroy()
        }
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onLoad unitId: ${loadParams.unitId}" }
        val activity = activityWeakReference.get()
        val unitId = loadParams.unitId
        if (activity == null) {
            XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onLoad activity is null" }
            // Failing here claims nothing, so a later onLoad can still take the unit id.
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "MISSING_ACTIVITY"))
        } else {
            // For example, if two instances use unit "A", the first claims it and the second fails
            // with ALREADY_LOADED until the first is destroyed.
            if (adUnitsInUse.contains(unitId)) {
                XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onLoad ALREADY_LOADED" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "ALREADY_LOADED"))
            } else {
                wasAdded = true
                adUnitsInUse.add(unitId)
                loadFullscreen(activity)
            }
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.mintegral) { "MintegralRewardedAdapter#onShowed unitId: ${loadParams.unitId}" }
        // Both listeners are attached before show() so that events raised during showing are
        // delivered.
        fullScreenCustomAdapter.setRewardedListener(rewardListener)
        fullScreenCustomAdapter.setShowListener(showListener)
        fullScreenCustomAdapter.show()
    }

}
