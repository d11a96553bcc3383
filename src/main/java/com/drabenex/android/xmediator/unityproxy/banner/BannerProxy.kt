/*
 * Tracks banners by random UUID string. Each create overload builds a Banner from the factory and
 * creates it with either a position code or x and y coordinates. It then stores the banner and
 * returns the id that every other call uses to reach it. An unknown or destroyed id makes each
 * call a no-op, and isReady then returns false.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import java.util.UUID

object BannerProxy {

    private val banners: MutableMap<String, Banner> = mutableMapOf()

    private var createBanner = { Banner() }

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        position: Int,
        test: Boolean,
        verbose: Boolean,
        listener: UnityBannerListener,
    ): String {
        // The banner is created before any id is made or stored, so if Banner.create throws,
        // nothing is left in the map.
        val banner = createBanner()
        banner.create(activity, placementId, size, position, listener)
        val instanceId = UUID.randomUUID().toString()
        banners[instanceId] = banner
        return instanceId
    }

    @JvmStatic
    fun create(
        activity: Activity,
        placementId: String,
        size: Int,
        x: Int,
        y: Int,
        test: Boolean,
        verbose: Boolean,
        listener: UnityBannerListener,
    ): String {
        val banner = createBanner()
        banner.create(activity, placementId, size, x, y, listener)
        val instanceId = UUID.randomUUID().toString()
        banners[instanceId] = banner
        return instanceId
    }

    @JvmStatic
    fun destroy(instanceId: String) {
        // Removing first means later calls with this id find nothing, whatever destroy itself
        // does.
        banners.remove(instanceId)?.destroy()
    }

    @JvmStatic
    fun hide(instanceId: String) {
        banners[instanceId]?.hide()
    }

    @JvmStatic
    fun isReady(instanceId: String): Boolean = banners[instanceId]?.isReady() ?: false

    @JvmStatic
    fun load(instanceId: String, customProperties: CustomPropertiesDto?) {
        banners[instanceId]?.load(customProperties)
    }

    /**
     * A null adSpace is passed through unchanged.
     */
    @JvmStatic
    fun setAdSpace(instanceId: String, adSpace: String?) {
        banners[instanceId]?.setAdSpace(adSpace)
    }

    @JvmStatic
    fun setPosition(instanceId: String, x: Int, y: Int) {
        banners[instanceId]?.setPosition(x, y)
    }

    @JvmStatic
    fun show(instanceId: String) {
        banners[instanceId]?.show()
    }

    @JvmStatic
    fun show(instanceId: String, position: Int) {
        banners[instanceId]?.show(position)
    }

    @JvmStatic
    fun show(instanceId: String, x: Int, y: Int) {
        banners[instanceId]?.show(x, y)
    }
}
