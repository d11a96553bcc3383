package com.weldedor.android.xmediator.api

import com.weldedor.android.xmediator.di.DIComponent

/**
 * This class allows all interaction with the SDK including
 * initialization, requesting and displaying of ads or set up of user properties
 */
object XMediatorAds {
    /**
     * The banner ads instance for loading and displaying banner ads.
     */
    @JvmStatic
    val Banner: BannerAds = DIComponent.provideBannerAds()

}
