/*
 * Simulates a fullscreen ad's show lifecycle for test mode. show either reports a configured
 * present error to the show listener right away, or, after an optional open delay, starts
 * TestFullscreenActivity. In develop mode it then fires show, impression, click, reward, close and
 * a thrown exception, each on its own timer. All timers run in one main-dispatcher scope that
 * destroy cancels, and destroy also drops the listener providers. Listeners are fetched through
 * the providers at each callback rather than captured once.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.loomit.testmode.creative.fullscreen

import android.content.Context
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.weldedor.android.xmediator.core.debuggingsuite.loomit.testmode.creative.TestLoadParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TestFullScreenBehavior(
    private val loadParams: TestLoadParams,
    private val applicationContext: Context,
    getShowListener: () -> AdapterShowListener?,
    getRewardListener: () -> RewardListener?,
    private val adType: AdType
) {
    /**
     * Nullable so destroy can release it, which silences any callback that runs afterwards.
     */
    private var showListenerProvider: (() -> AdapterShowListener?)? = getShowListener
    private var rewardListenerProvider: (() -> RewardListener?)? = getRewardListener
    private val openTime = loadParams.openTime
    private val impressionTime = loadParams.impressionTime
    private val clickTime = loadParams.clickTime
    private val closeTime = loadParams.closeTime
    private val rewardTime = loadParams.rewardTime
    private val exceptionTime = loadParams.exceptionTime
    private val presentErrorCode = loadParams.presentErrorCode
    private val presentErrorName = loadParams.presentErrorName
    private val developMode = loadParams.developMode
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Set by openActivity from the intent extra; while null, closeFake finishes no activity.
     */
    private var sessionId: String? = null

    /**
     * Cancelling the scope stops pending delays, and later launches on it never run.
     */
    fun destroy(){
        scope.cancel()
        showListenerProvider = null
        rewardListenerProvider = null
    }

    fun show() {
        // A configured present error applies to all formats unless a comma-separated format list restricts it
        val failImmediately = (presentErrorCode != null || !presentErrorName.isNullOrBlank()) && run {
            val rawFormats = loadParams.presentErrorAdFormat
            if (!rawFormats.isNullOrBlank()) {
                val targetFormat = adType.value.lowercase()
                // Entries are trimmed and lowercased, so " Banner , Rewarded" becomes ["banner",
                // "rewarded"] and is matched against the lowercased adType.value.
                val formats = rawFormats.split(",").map { it.trim().lowercase() }
                formats.contains(targetFormat)
            } else {
                true
            }
        }
        if (failImmediately) {
            showListenerProvider?.invoke()?.onFailedToShow(
                AdapterShowError.ShowFailed(presentErrorCode, presentErrorName)
            )
            return
        }

        scope.launch {
            // A null openTime means the activity opens without waiting.
            delay(openTime ?: 0)

            openActivity()

            if (developMode) {
                // onShowed fires right after the activity starts. The child timers then run
                // concurrently, each delay counting from this point rather than from the previous
                // event.
                showFake()
                launch { impressionFake() }
                launch { clickFake() }
                if (adType == AdType.REWARDED) {
                    launch { rewardFake() }
                }
                launch { closeFake() }
                launch { exceptionFake() }
            }
        }
    }

    private fun showFake(){
        showListenerProvider?.invoke()?.onShowed()
    }

    private suspend fun impressionFake() {
        // A null time skips the event entirely; the same rule holds for click, close, reward and
        // exception.
        val delayTime = impressionTime ?: return
        delay(delayTime)
        showListenerProvider?.invoke()?.onNetworkImpression()
    }

    private suspend fun clickFake() {
        val delayTime = clickTime ?: return
        delay(delayTime)
        showListenerProvider?.invoke()?.onClicked()
    }

    private suspend fun closeFake() {
        val delayTime = closeTime ?: return
        delay(delayTime)
        showListenerProvider?.invoke()?.onDismissed()
        // The activity is finished only after onDismissed has been reported.
        sessionId?.let { TestFullscreenActivity.finishActivity(it) }
    }

    private suspend fun rewardFake() {
        val delayTime = rewardTime ?: return
        delay(delayTime)
        rewardListenerProvider?.invoke()?.onEarnReward()
    }

    private suspend fun exceptionFake() {
        val delayTime = exceptionTime ?: return
        delay(delayTime)
        // Simulated crash on the main thread
        withContext(Dispatchers.Main) {
            throw RuntimeException()
        }
    }

    private fun openActivity() {
        val showListener = showListenerProvider?.invoke()
        // Non-rewarded formats hand the activity no reward listener.
        val rewardListener = if (adType == AdType.REWARDED) {
            rewardListenerProvider?.invoke()
        } else {
            null
        }
        val intent = TestFullscreenActivity.newTestFullscreenActivity(applicationContext, loadParams, showListener, rewardListener)
        // Read before startActivity so closeFake can later finish this particular activity.
        sessionId = intent.getStringExtra("com.weldedor.extra.SESSION_ID")
        applicationContext.startActivity(intent)
    }
}
