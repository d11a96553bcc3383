/*
 * Delegates every call to DIComponent's singletons: the initializer, the consent repository and
 * the user properties service. Consent and user properties can be set at any time; what each
 * service does with them is its own.
 */
package com.drabenex.xmediator.core.api

import android.app.Activity
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.di.DIComponent

/**
 * The core's entry point: starts the SDK and takes the consent and user properties that the
 * following requests carry.
 */
object XMediatorSdk {
    /**
     * mediationCallback defaults to a no-op, so Java callers get an overload without it.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit = {},
    ) = DIComponent.initializer.initialize(activity, appKey, initSettings, initCallback, mediationCallback)

    /**
     * Hands the consent information to the repository to save.
     */
    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformation) =
        DIComponent.consentRepository.save(consentInformation)

    /**
     * Hands the properties to the service, which updates what later requests carry.
     */
    @JvmStatic
    fun setUserProperties(userProperties: UserProperties) =
        DIComponent.userPropertiesService.update(userProperties)
}
