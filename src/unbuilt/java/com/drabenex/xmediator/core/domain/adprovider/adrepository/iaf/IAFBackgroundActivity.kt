package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fullscreen IAF activity.
 *
 * Behavior:
 * - The activity launches immediately and stays on-screen.
 * - Inside [onPostCreate], the activity starts a collector that waits until the sequence
 *   signals completion via [ActivitySignals.onSequenceFinished]. Once released, it closes.
 */
class IAFBackgroundActivity : ComponentActivity() {

    private var collectJob: Job? = null

    companion object {
        // Completed once per “new run”, after super.onPostCreate() has completed.
        var readySignal: CompletableDeferred<Unit>? = null

        // Emits “sequence finished”.
        private val readyState = MutableStateFlow(false)

        // Set once the activity has called finish()
        private val activityFinishedState = MutableStateFlow(false)
    }

    /**
     * Public surface for signaling and awaiting ready/completion.
     * Call [awaitReady] after [prepareForLaunch] when the activity is launched.
     */
    object ActivitySignals {

        /**
         * Prepares the state for a fresh launch. Call before starting/launching the activity.
         */
        fun prepareForLaunch() {
            TraceLogger.trace("IAFBackgroundActivity") { "#prepareForLaunch()" }
            readyState.value = false
            activityFinishedState.value = false
            // A new deferred per launch, so a run never inherits a signal already completed by an
            // earlier activity.
            readySignal = CompletableDeferred()
        }

        /**
         * Suspends until the Activity has reached [onPostCreate] of the new run.
         */
        suspend fun awaitReady() {
            TraceLogger.trace("IAFBackgroundActivity") { "#awaitReady()" }
            // Returns at once if prepareForLaunch was never called and readySignal is null.
            readySignal?.await()
        }

        /**
         * Signals that the sequence/show has finished and the background screen should close.
         */
        fun onSequenceFinished() {
            TraceLogger.trace("IAFBackgroundActivity") { "#onSequenceFinished()" }
            // readyState keeps its value until prepareForLaunch resets it, so an activity created
            // after this call finishes as soon as its collector starts.
            readyState.value = true
        }

        /**
         * Awaits until the activity has fully finished (after onSequenceFinished and finish()).
         */
        suspend fun awaitActivityFinished() {
            TraceLogger.trace("IAFBackgroundActivity") { "#awaitActivityFinished()" }
            activityFinishedState.first { it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TraceLogger.step("IAFBackgroundActivity") { "onCreate" }
        // Disable back handling
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // No-op: back action intentionally disabled
            }
        })
        setContentView(
            FrameLayout(this).apply {
                setBackgroundColor(Color.BLACK)
                // Clickable and focusable so this view consumes taps; they are only logged.
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    TraceLogger.event("IAFBackgroundActivity") { "#onClick()" }
                }
            }
        )
    }

    override fun onDestroy() {
        // Cancelled before super so a destroyed instance's collector cannot later call finish() or
        // set activityFinishedState.
        collectJob?.cancel()
        collectJob = null
        super.onDestroy()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Only the first creation completes the signal; a recreated instance restoring saved state
        // does not signal ready again.
        if (savedInstanceState == null) {
            TraceLogger.step("IAFBackgroundActivity") { "first time created, signal ready" }
            readySignal?.complete(Unit)
        }

        // This scope is not tied to the lifecycle, so onDestroy must cancel it; each created
        // instance starts its own collector.
        collectJob = CoroutineScope(Dispatchers.Default).launch {
            TraceLogger.trace("IAFBackgroundActivity") { "#onPostCreate() collectJob started" }

            readyState.first { it }
            TraceLogger.step("IAFBackgroundActivity") { "received sequence finished, finishing activity..." }

            // finish() runs on the main thread, and awaitActivityFinished resumes only after
            // finish() has been called.
            withContext(Dispatchers.Main) {
                finish()
                activityFinishedState.value = true
            }
        }
    }
}
