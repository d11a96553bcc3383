import android.app.Activity
import android.os.Looper
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.utils.HostSupplier
import com.weldedor.android.xmediator.api.XMediatorAds
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * The host app's part: an app that sets consent and user properties and starts the SDK against
 * the back end's stand-in, printing each call, what it returned and which callbacks fired.
 * Run: mvn -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    class ExampleActivity : Activity()

    private fun call(description: String, block: () -> Any?) {
        println("-> $description")
        println("<- returned ${block() ?: "nothing"}")
    }

    private fun callback(name: String, value: Any) =
        println("   callback $name: ${if (value is InitResult.Error) "${value.javaClass.simpleName} (${value.message})" else value}")

    /**
     * The callbacks come on the main thread, which the example runs on: let it run until `done`.
     */
    private fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val backend = BackendStandIn.start(BackendStandIn.DEFAULT_CONFIG)
        println("Back end stand-in at ${backend.url()}")
        HostSupplier.host = backend.url()
        HostSupplier.loggerHost = backend.loggerUrl()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        call("XMediatorAds.setConsentInformation(hasUserConsent = true, doNotSell = false, isChildDirected = false)") {
            XMediatorAds.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = false, isChildDirected = false))
        }
        val userProperties = UserProperties(
            userId = "user-42",
            customProperties = CustomProperties.Builder().addString("level", "7").build(),
        )
        call("XMediatorAds.setUserProperties(userId = user-42, custom level = 7)") {
            XMediatorAds.setUserProperties(userProperties)
        }

        var initResult: InitResult? = null
        call("XMediatorAds.startWith(activity, \"example-app-key\", InitSettings())") {
            XMediatorAds.startWith(activity, "example-app-key", InitSettings()) {
                callback("initCallback", it)
                initResult = it
            }
        }
        waitFor { initResult != null }

        // The facade's start reports only the init result; the core's start also reports the
        // partners. Started again with the same key, it replays the session and, once the
        // partners are done, their results.
        var mediationResult: MediationResult? = null
        while (mediationResult == null && initResult is InitResult.Success) {
            call("XMediatorSdk.initialize(activity, \"example-app-key\", InitSettings(), initCallback, mediationCallback)") {
                XMediatorSdk.initialize(activity, "example-app-key", InitSettings(), { callback("initCallback", it) }) {
                    callback("mediationCallback", it)
                    mediationResult = it
                }
            }
            waitFor(timeoutMillis = 500) { mediationResult != null }
        }

        val request = backend.initRequests().last()
        println("The stand-in created sessions ${backend.sessions()}")
        println("Its init request carried consent ${request["consent"]}")
        println("and user properties ${request["user_properties"]}")

        var otherKeyResult: InitResult? = null
        call("XMediatorAds.startWith(activity, \"another-app-key\", InitSettings())") {
            XMediatorAds.startWith(activity, "another-app-key", InitSettings()) {
                callback("initCallback", it)
                otherKeyResult = it
            }
        }
        waitFor { otherKeyResult != null }

        // The init answer turned remote logging on; its lines go out in batches every 5 s.
        waitFor { backend.logLines().isNotEmpty() }
        println("The stand-in's log host received ${backend.logLines().size} lines, the first: ${backend.logLines().firstOrNull()}")
        backend.stop()
    }
}
