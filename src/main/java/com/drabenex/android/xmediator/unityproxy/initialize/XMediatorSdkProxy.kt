/*
 * Bridges Unity calls to XMediatorSdk in two directions. Every public method posts its SDK call to
 * the main-thread executor. The SDK's results go back to the Unity callbacks through the
 * background executor. The input DTOs become SDK entities inside the posted tasks. The SDK results
 * become DTOs only once they reach the background executor.
 */
package com.drabenex.android.xmediator.unityproxy.initialize

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.toInitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toMediationResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.weldedor.android.xmediator.di.DIComponent
import java.util.concurrent.Executor

object XMediatorSdkProxy {

    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
    private val mainThreadExecutor: Executor = MainThreadExecutor

    @JvmStatic
    fun initialize(
        activity: Activity,
        appKey: String,
        initSettingsDto: InitSettingsDto,
        initCallback: UnityInitCallback,
        mediationCallback: UnityMediationCallback
    ) {
        runOnUiThread {
            // Both conversion and DIComponent.startWith run inside the posted task, before
            // XMediatorSdk.initialize, so the DI setup is in place when the SDK starts.
            val initSettings = initSettingsDto.toInitSettings()
            // The facade's banners, which BannerAdsProxy makes, take the game's activity and the
            // test and verbose flags from here, as XMediatorAds.startWith gives them.
            DIComponent.startWith(activity, initSettings.test, initSettings.verbose)
            XMediatorSdk.initialize(
                activity,
                appKey,
                initSettings,
                initCallback(initCallback),
                mediationCallback(mediationCallback)
            )
        }
    }

    /**
     * The lambda given to the SDK only posts work, so the DTO conversion and the Unity call both
     * run on the background executor, not the SDK's calling thread.
     */
    private fun initCallback(callback: UnityInitCallback): (InitResult) -> Unit = { initResult ->
        runOnBackgroundThread {
            callback.onInitCompleted(initResult.toInitResultDto())
        }
    }

    private fun mediationCallback(callback: UnityMediationCallback): (MediationResult) -> Unit = { mediationResult ->
        runOnBackgroundThread {
            callback.onMediationCompleted(mediationResult.toMediationResultDto())
        }
    }

    @JvmStatic
    fun setConsentInformation(consentInformation: ConsentInformationDto) {
        runOnUiThread {
            XMediatorSdk.setConsentInformation(consentInformation.toConsentInformation())
        }
    }

    @JvmStatic
    fun setUserProperties(userProperties: UserPropertiesDto) {
        runOnUiThread {
            XMediatorSdk.setUserProperties(userProperties.toUserProperties())
        }
    }

    /**
     * Internal, unlike runOnUiThread, so other classes in the module can send results through the
     * same background executor.
     */
    internal fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }

    /**
     * All public SDK calls pass through here, so XMediatorSdk is only used from tasks given to the
     * main-thread executor.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }
}
