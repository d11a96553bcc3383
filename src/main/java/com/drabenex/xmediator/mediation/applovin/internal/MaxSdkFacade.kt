/*
 * Keeps no state of its own. Every call fetches the SDK singleton through AppLovinSdk.getInstance
 * with the context or activity it is given. Bad params come back as Either errors instead of
 * exceptions. Initialization is started but not awaited, so readiness has to be asked for
 * separately.
 */
package com.drabenex.xmediator.mediation.applovin.internal

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.drabenex.xmediator.core.api.entities.AppEvent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.MaxConfig

/**
 * The MAX networks' calls into the AppLovin SDK.
 */
internal object MaxSdkFacade {
    private const val SDK_KEY = "sdk_key"
    /**
     * prepare reads the consent params under these keys, and any of them may be absent.
     */
    private const val HAS_USER_CONSENT = "com_drabenex_xmediator_has_user_consent"
    private const val DO_NOT_SELL = "com_drabenex_xmediator_do_not_sell"
    private const val IS_CHILD_DIRECTED = "com_weldedor_xmediator_is_child_directed"

    /**
     * The SDK needs its key: sdk_key, a non-blank String.
     */
    fun validateParams(params: Map<String, Any>): Either<AdapterLoadError, String> =
        (params[SDK_KEY] as? String)?.takeIf { it.isNotBlank() }?.let { success(it) }
            ?: error(AdapterLoadError.InvalidConfiguration)

    /**
     * MAX checks the ads it serves; nothing in this SDK turns that off.
     */
    fun isAdValidationDisabled(): Boolean = false

    fun initializeSdk(context: Context, config: MaxConfig) {
        // Only the key from MaxConfig goes into the configuration; no other option is set here.
        val configuration = AppLovinSdkInitializationConfiguration.builder(config.sdkKey, context).build()
        // The completion callback only logs, so nothing here waits for startup; isSdkInitialized
        // reports whether the SDK has since started with this key.
        AppLovinSdk.getInstance(context).initialize(configuration) {
            XMediatorLogger.info(Category.maxCategory) { "SDK initialized" }
        }
    }

    /**
     * True once the SDK has started with this config's key.
     */
    fun isSdkInitialized(context: Context, config: MaxConfig): Either<AdapterLoadError, Boolean> =
        AppLovinSdk.getInstance(context).let { sdk -> success(sdk.isInitialized && sdk.sdkKey == config.sdkKey) }

    /**
     * Hands the consent that the params carry to the SDK's privacy settings; a value that is
     * missing or not a Boolean leaves the setting as it is.
     */
    fun prepare(params: Map<String, Any>, context: Context, category: Category) {
        // Parsing goes through toString and then toBooleanStrictOrNull. A Boolean true or the
        // String "true" gives true, and "false" gives false. "TRUE", "1" or a missing key give
        // null, which leaves that setting untouched.
        fun flag(key: String) = params[key]?.toString()?.toBooleanStrictOrNull()
        flag(HAS_USER_CONSENT)?.let { AppLovinPrivacySettings.setHasUserConsent(it, context) }
        flag(DO_NOT_SELL)?.let { AppLovinPrivacySettings.setDoNotSell(it, context) }
        flag(IS_CHILD_DIRECTED)?.let { AppLovinPrivacySettings.setIsAgeRestrictedUser(it, context) }
        // flag is evaluated again for the log, so a skipped setting shows up as null.
        XMediatorLogger.debug(category) { "consent: ${flag(HAS_USER_CONSENT)}, do not sell: ${flag(DO_NOT_SELL)}, child directed: ${flag(IS_CHILD_DIRECTED)}" }
    }

    fun trackEvent(event: AppEvent, activity: Activity) {
        // Each property value is sent as its toString text. An event with no properties is tracked
        // with an empty map.
        val parameters = event.properties?.all.orEmpty().mapValues { it.value.toString() }
        AppLovinSdk.getInstance(activity).eventService.trackEvent(event.name, parameters)
    }

    fun setUserId(activity: Activity, userId: String) {
        AppLovinSdk.getInstance(activity).setUserIdentifier(userId)
    }
}
