import android.app.Activity
import android.os.Looper
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import com.drabenex.xmediator.core.utils.HostSupplier
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * Unity's part: what a game's C# side does through JNI. It implements the callback interfaces and
 * calls the proxies' static methods in a game's order, against the back end's stand-in, printing
 * each call and each callback with its DTO.
 * Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * The game's callbacks, as Unity's AndroidJavaProxy implements them.
     */
    private class GameCallbacks : UnityInitCallback, UnityMediationCallback {
        @Volatile var initResult: InitResultDto? = null
        @Volatile var mediationResult: MediationResultDto? = null

        override fun onInitCompleted(initResult: InitResultDto) {
            println("   callback onInitCompleted on ${Thread.currentThread().name}: $initResult")
            this.initResult = initResult
        }

        override fun onMediationCompleted(mediationResult: MediationResultDto) {
            println("   callback onMediationCompleted on ${Thread.currentThread().name}: networks")
            mediationResult.networks.forEach { println("      $it") }
            this.mediationResult = mediationResult
        }
    }

    private fun call(description: String, block: () -> Any?) {
        println("-> $description")
        println("<- returned ${block().takeUnless { it == Unit } ?: "nothing"}")
    }

    /**
     * The proxies post their work to the main thread, which the example runs on: let it run until
     * `done`.
     */
    private fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < deadline)
    }

    @Test
    fun run() {
        val backend = BackendStandIn.start(BackendStandIn.DEFAULT_CONFIG)
        println("Back end stand-in at ${backend.url()}")
        HostSupplier.host = backend.url()
        HostSupplier.loggerHost = backend.loggerUrl()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val callbacks = GameCallbacks()

        call("XMediatorSdkProxy.setConsentInformation(hasUserConsent = true, doNotSell = false, isChildDirected = false, isCMPAutomationEnabled = null)") {
            XMediatorSdkProxy.setConsentInformation(ConsentInformationDto(true, false, false, null, null))
        }
        call("XMediatorSdkProxy.setUserProperties(userId = player-42, installDate = 1700000000000, custom level = 7)") {
            XMediatorSdkProxy.setUserProperties(
                UserPropertiesDto("player-42", 1_700_000_000_000, null, CustomPropertiesDto(mapOf("level" to 7)))
            )
        }
        call("XMediatorSdkProxy.initialize(activity, \"unity-app-key\", InitSettingsDto(test = false, verbose = false, clientVersion = unity-6000.0), callbacks, callbacks)") {
            XMediatorSdkProxy.initialize(
                activity, "unity-app-key", InitSettingsDto(false, false, "unity-6000.0", null, null, null), callbacks, callbacks
            )
        }
        waitFor { callbacks.initResult != null && (callbacks.initResult?.isSuccess == false || callbacks.mediationResult != null) }

        val request = backend.initRequests().last()
        println("The stand-in created sessions ${backend.sessions()}")
        println("Its init request carried consent ${request["consent"]}")
        println("user properties ${request["user_properties"]}")
        println("and app ${request["app"]}")
        backend.stop()
    }
}
