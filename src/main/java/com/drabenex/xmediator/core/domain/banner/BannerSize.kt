/*
 * Maps the public Banner.Size onto the fixed sizes networks are asked for.
 */
package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.api.Banner

/**
 * The banner sizes networks are asked for, in dp: an adaptive banner's is the fixed size of its height.
 */
sealed class BannerSize(val width: Int, val height: Int) {
    object Phone : BannerSize(320, 50)
    object Tablet : BannerSize(728, 90)
    object Mrec : BannerSize(300, 250)

    companion object {
        /**
         * An Adaptive of height 90 maps to Tablet and any other height to Phone, so an adaptive
         * 1024 dp wide asks networks for 728x90.
         */
        fun from(size: Banner.Size): BannerSize = when (size) {
            Banner.Size.Phone -> Phone
            Banner.Size.Tablet -> Tablet
            Banner.Size.Mrec -> Mrec
            is Banner.Size.Adaptive -> if (size.height == Tablet.height) Tablet else Phone
        }
    }
}
