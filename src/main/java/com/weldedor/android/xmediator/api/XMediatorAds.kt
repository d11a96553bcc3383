package com.weldedor.android.xmediator.api

import android.app.Activity
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.di.DIComponent

/**
 * This class allows all interaction with the SDK including
 * initialization, requesting and displaying of ads or set up of user properties
 */
object XMediatorAds {
    /**
     * The interstitial ads instance for loading and displaying interstitial ads.
     */
    @JvmStatic
    val Interstitial: InterstitialAds = DIComponent.provideInterstitialAds()

    /**
     * The rewarded ads instance for loading and displaying rewarded ads.
     */
    @JvmStatic
    val Rewarded: RewardedAds = DIComponent.provideRewardedAds()

    /**
     * The banner ads instance for loading and displaying banner ads.
     */
    @JvmStatic
    val Banner: BannerAds = DIComponent.provideBannerAds()

    /**
     * This method allows us to set Consent Information.
     *
     * @param consentInformation Indicates the consent configured.
     */
    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #setConsentInformation" }
        XMediatorSdk.setConsentInformation(consentInformation)
    }

    /**
     * This method allows to set the User Properties.
     *
     * @param userProperties User Properties indicated.
     */
    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) {
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #setUserProperties" }
        XMediatorSdk.setUserProperties(userProperties)
    }

    /**
     * This method starts the SDK by providing the configuration state.
     *
     * @param activity The activity to retrieve the context from.
     * @param appKey The application key.
     * @param initSettings The initial settings of the sdk.
     * @param initCallback Callback that returns the result of sdk init.
     */
    @JvmStatic
    @JvmOverloads
    fun startWith(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings = InitSettings(),
        initCallback: (InitResult) -> Unit
    ) {
        // Runs before XMediatorSdk.initialize, so the component already has the test and verbose
        // flags when init starts.
        DIComponent.startWith(activity, initSettings.test, initSettings.verbose)
        // The result arrives through this callback, not as a return value. initCallback runs only
        // after the "Init finished" line is logged.
        XMediatorSdk.initialize(activity, appKey, initSettings, { result: InitResult ->
            XMediatorLogger.info(Category.XMediatorAdsInit) { "Init finished, test:${initSettings.test}, verbose: ${initSettings.verbose}" }
            initCallback(result)
        })
        // Logged as soon as initialize returns, so it may come before or after "Init finished",
        // depending on when the callback fires.
        XMediatorLogger.info(Category.XMediatorAdsInit) { "Called #startWith, test:${initSettings.test}, verbose: ${initSettings.verbose}" }
    }
}

/**
 * Log category for SDK start-up and the consent and user-property setters.
 */
private val Category.Companion.XMediatorAdsInit: Category
    get() = Category("SI-INIT")
