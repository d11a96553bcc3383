/*
 * Full-screen host for a Prebid Mobile interstitial. An adapter caches params under its log tag
 * and calls launch. The activity then looks the params up, has an InterstitialController load the
 * bid response, and shows the ad once the controller reports it ready. Every event goes to
 * whatever PrebidMobileAdEvent listenerWeakReference holds at that moment, so the listener must be
 * set before launch or the events are lost.
 */
package com.drabenex.xmediator.mediation.prebid_mobile.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.prebid_mobile.domain.PrebidMobileAdEvent
import com.drabenex.xmediator.mediation.prebid_mobile.utils.prebidMobile
import java.lang.ref.WeakReference
import org.prebid.mobile.api.exceptions.AdException
import org.prebid.mobile.rendering.bidding.display.InterstitialController
import org.prebid.mobile.rendering.bidding.interfaces.InterstitialControllerListener

/**
 * Shows a loaded full-screen ad: it renders the params ParamsCache holds under the log tag it is
 * launched with, tells listenerWeakReference what happens, and finishes when the ad closes or
 * cannot be shown.
 */
class PrebidMobileRenderActivity : Activity() {
    private var controller: InterstitialController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty tag rather than null, so the lookup needs no null
        // check.
        val logTag = intent.getStringExtra(EXTRA_LOG_TAG).orEmpty()
        val params = ParamsCache.getParams(logTag)
        // With no params there is nothing to render. The listener hears a show failure and the
        // activity finishes before any controller exists.
        if (params == null) {
            XMediatorLogger.warning(Category.prebidMobile) { "$logTag render: no loaded ad" }
            listenerWeakReference.get()?.onInterstitialFailedToShow("SDK internal error: no loaded ad")
            finish()
            return
        }
        // The controller reports back through controllerListener. Once it is ready, that listener
        // calls controller?.show().
        controller = InterstitialController(this, controllerListener).apply {
            loadAd(params.adUnitConfiguration, params.bidResponse)
        }
    }

    /**
     * Destroying the controller releases the ad however the activity ends. The listener reference
     * and the cached params are left untouched here.
     */
    override fun onDestroy() {
        controller?.destroy()
        controller = null
        super.onDestroy()
    }

    /**
     * A property initialized at construction, so it already exists when onCreate hands it to the
     * controller.
     */
    private val controllerListener = object : InterstitialControllerListener {
        override fun onInterstitialClicked() {
            listenerWeakReference.get()?.onInterstitialClicked()
        }

        // The close is forwarded before finish(), so the listener hears it before the activity
        // goes away.
        override fun onInterstitialClosed() {
            listenerWeakReference.get()?.onInterstitialClosed()
            finish()
        }

        override fun onInterstitialDisplayed() {
            listenerWeakReference.get()?.onInterstitialDisplayed()
        }

        // A controller load failure happens while showing, so it is reported as a failure to show.
        // A null message becomes empty text.
        override fun onInterstitialFailedToLoad(exception: AdException) {
            listenerWeakReference.get()?.onInterstitialFailedToShow(exception.message.orEmpty())
            finish()
        }

        // The listener hears about readiness first, and then the ad is shown right away.
        override fun onInterstitialReadyForDisplay() {
            listenerWeakReference.get()?.onInterstitialReadyForDisplay()
            controller?.show()
        }
    }

    companion object {
        private const val EXTRA_LOG_TAG = "log_tag"

        /**
         * Held weakly, so this reference does not keep the listener alive; once the listener is
         * collected, events go nowhere. It is shared by every launch, so the last listener set
         * receives the events of whichever activity is running.
         */
        var listenerWeakReference: WeakReference<PrebidMobileAdEvent> = WeakReference(null)

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
         * start it.
         */
        fun launch(context: Context, logTag: String) {
            context.startActivity(
                Intent(context, PrebidMobileRenderActivity::class.java)
                    .putExtra(EXTRA_LOG_TAG, logTag)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
