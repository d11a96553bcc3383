/*
 * Tracks Rewarded instances in a map under generated UUID strings and exposes static calls that
 * act on them by id. An id exists only after create has built an instance with the swappable
 * createRewarded factory and finished setting it up. After destroy, or for an id never issued,
 * load and show do nothing and the boolean queries return false.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import android.app.Activity
import androidx.annotation.Keep
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

@Keep
@Suppress("unused")
object RewardedProxy {

    private val rewardeds = mutableMapOf<String, Rewarded>()
    /**
     * Can be swapped for another factory, since it is an internal var. Each create call invokes it
     * exactly once.
     */
    internal var createRewarded: () -> Rewarded =
        { Rewarded() }

    @Keep
    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityRewardedListener
    ) = UUID.randomUUID().toString().also {
        // The map is written last, so an exception from create leaves no entry behind.
        val rewarded = createRewarded()
        rewarded.create(activity, placementId, test, verbose, listener)
        rewardeds[it] = rewarded
    }

    @Keep
    @JvmStatic
    fun destroy(instanceId: String) {
        // Removing first means a second destroy with the same id finds nothing and does nothing.
        rewardeds.remove(instanceId)?.destroy()
    }

    @Keep
    @JvmStatic
    fun isAdSpaceCapped(instanceId: String, adSpace: String): Boolean {
        // A missing instance reports false, meaning not capped.
        return rewardeds[instanceId]?.isAdSpaceCapped(adSpace) ?: false
    }

    @Keep
    @JvmStatic
    fun isReady(instanceId: String): Boolean =
        rewardeds[instanceId]?.isReady() ?: false

    @Keep
    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        rewardeds[instanceId]?.load(customProperties)
    }

    @Keep
    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        rewardeds[instanceId]?.show(activity)
    }

    @Keep
    @JvmStatic
    fun show(
        instanceId: String,
        activity: Activity,
        adSpace: String
    ) {
        rewardeds[instanceId]?.show(activity, adSpace)
    }

}
