/*
 * Keeps app-open ads in a map keyed by random UUID strings, so callers only ever hold an id.
 * create builds an AppOpen through a factory, registers it and returns the id, and every later
 * call looks that id up. Calls with an unknown or already destroyed id do nothing, and the boolean
 * queries return false for them.
 */
package com.drabenex.android.xmediator.unityproxy.appopen

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object AppOpenProxy {

    private val appOpens: MutableMap<String, AppOpen> = mutableMapOf()

    /**
     * This is a var, so code inside this object can reassign it to change what create builds.
     */
    private var createAppOpen = { AppOpen() }

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        listener: UnityAppOpenListener,
    ): String {
        val instanceId = UUID.randomUUID().toString()
        val appOpen = createAppOpen()
        appOpen.create(placementId, listener)
        appOpens[instanceId] = appOpen
        return instanceId
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // The entry is removed before destroy is called, so a second destroy with the same id
        // finds nothing and does nothing.
        appOpens.remove(instanceId)?.destroy()
    }

    @JvmStatic
    fun isAdSpaceCapped(instanceId: String, adSpace: String): Boolean =
        appOpens[instanceId]?.isAdSpaceCapped(adSpace) ?: false

    @JvmStatic
    fun isReady(instanceId: String): Boolean = appOpens[instanceId]?.isReady() ?: false

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        appOpens[instanceId]?.load(customProperties)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity) {
        appOpens[instanceId]?.show(activity)
    }

    @JvmStatic
    fun show(instanceId: String, activity: Activity, adSpace: String) {
        appOpens[instanceId]?.show(activity, adSpace)
    }
}
