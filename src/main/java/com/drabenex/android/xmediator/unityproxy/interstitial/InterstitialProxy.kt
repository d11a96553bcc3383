/*
 * Keeps a registry of Interstitial instances keyed by random UUID strings, with static entry
 * points that act on an instance by its id. create builds the instance through the replaceable
 * factory, sets it up and stores it, then returns the id. The other calls look the id up and do
 * nothing, or return false, when it is unknown or already destroyed.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import androidx.annotation.Keep
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

@Keep
@Suppress("unused")
object InterstitialProxy {

    private val interstitials = mutableMapOf<String, Interstitial>()
    /**
     * Internal and mutable so it can be replaced before create runs. Each create call invokes it
     * once.
     */
    internal var createInterstitial: () -> Interstitial =
        { Interstitial() }

    @Keep
    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityInterstitialListener
    ) = UUID.randomUUID().toString().also {
        // The instance is stored only after its create returns. If that call throws, nothing is
        // registered and no id is returned.
        val interstitial = createInterstitial()
        interstitial.create(activity, placementId, test, verbose, listener)
        interstitials[it] = interstitial
    }

    @Keep
    @JvmStatic
    fun destroy(instanceId: String) {
        // The entry is removed before destroy runs, so the id stops resolving at once. Destroying
        // an unknown id is a no-op.
        interstitials.remove(instanceId)?.destroy()
    }

    @Keep
    @JvmStatic
    fun isAdSpaceCapped(instanceId: String, adSpace: String): Boolean {
        // An unknown id reports false, meaning not capped.
        return interstitials[instanceId]?.isAdSpaceCapped(adSpace) ?: false
    }

    @Keep
    @JvmStatic
    fun isReady(instanceId: String): Boolean =
        interstitials[instanceId]?.isReady() ?: false

    @Keep
    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        interstitials[instanceId]?.load(customProperties)
    }

    @Keep
    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        interstitials[instanceId]?.show(activity)
    }

    @Keep
    @JvmStatic
    fun show(
        instanceId: String,
        activity: Activity,
        adSpace: String
    ) {
        interstitials[instanceId]?.show(activity, adSpace)
    }

}
