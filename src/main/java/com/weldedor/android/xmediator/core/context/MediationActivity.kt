/*
 * Starts a short-lived Activity and lets a coroutine suspend until that activity is visible.
 * createAndWait stores its continuation in the companion, then starts the activity. onCreate
 * records the instance for getInstance, and onStart resumes the waiting coroutine with the
 * activity and then finishes it. Only one waiter is held at a time, because a second call
 * overwrites the stored continuation.
 */
package com.weldedor.android.xmediator.core.context

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

class MediationActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        leakedInstance = this
    }

    override fun onStart() {
        super.onStart()
        // Resuming ends createAndWait. Clearing the continuation afterwards makes a later onStart
        // skip it, so it is never resumed twice.
        continuation?.resume(this)
        continuation = null
        finish()
    }

    companion object {
        private var continuation: CancellableContinuation<Context>? = null

        // This, almost surely, is a memory leak.
        private var leakedInstance: MediationActivity? = null

        private fun create(context: Context) {
            XMediatorLogger.debug(Category.MediationActivity) { "Creating XAdsMediationActivity..." }
            val myIntent = Intent(context, MediationActivity::class.java)
            context.startActivity(myIntent)
        }

        suspend fun createAndWait(context: Context) {
            suspendCancellableCoroutine<Context> {
                continuation = it
                create(context)
            }
        }

        fun getInstance(): Activity? = leakedInstance
    }
}

private val MediationActivityCategory = Category("MEDIATION-ACTIVITY")

@VisibleForTesting
val Category.Companion.MediationActivity
    @VisibleForTesting
    get() = MediationActivityCategory
