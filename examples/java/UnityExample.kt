/*
 * Plays a game's C# side on Robolectric against the local back end started from BackendStandIn: it
 * sets consent and user properties, initializes through XMediatorSdkProxy, and drives the
 * interstitial, rewarded, app-open and banner proxies. Each proxy create returns a string id that
 * every later call passes back. The listeners print each callback with its DTO and append
 * "ad.callback" names to a synchronized events list, which waitFor polls while it drains the main
 * looper. Each section waits for its load outcome before isReady or show, and destroys its id at
 * the end. The placement-keyed BannerAdsProxy comes last, and the back end stops after it.
 */
import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.appopen.AppOpenProxy
import com.drabenex.android.xmediator.unityproxy.appopen.UnityAppOpenListener
import com.drabenex.android.xmediator.unityproxy.banner.BannerProxy
import com.drabenex.android.xmediator.unityproxy.banner.UnityBannerListener
import com.drabenex.android.xmediator.unityproxy.dto.ConsentInformationDto
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.ImpressionDataDto
import com.drabenex.android.xmediator.unityproxy.dto.InitResultDto
import com.drabenex.android.xmediator.unityproxy.dto.InitSettingsDto
import com.drabenex.android.xmediator.unityproxy.dto.InstanceDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.MediationResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.dto.ShowErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.UserPropertiesDto
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.InterstitialProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener
import com.drabenex.android.xmediator.unityproxy.rewarded.RewardedProxy
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.mediation.prebid_mobile.activity.PrebidMobileRenderActivity
import com.weldedor.android.xmediator.unityproxy.banner.BannerAdsProxy
import com.weldedor.android.xmediator.unityproxy.banner.UnityBannerAdsListener
import java.util.Collections
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * Unity's part: what a game's C# side does through JNI. It implements the callback interfaces and
 * calls the proxies' static methods in a game's order (start the SDK, then an interstitial, a
 * rewarded and an app-open ad, each by the instance id its create gave), against the back end's
 * stand-in, printing each call and each callback with its DTO.
 * Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * The game's callbacks, as Unity's AndroidJavaProxy implements them.
     */
    private class GameCallbacks : UnityInitCallback, UnityMediationCallback {
        /**
         * Volatile, because the proxy may call back on a thread other than the main thread, where
         * waitFor reads these fields.
         */
        @Volatile var initResult: InitResultDto? = null
        @Volatile var mediationResult: MediationResultDto? = null

        override fun onInitCompleted(initResult: InitResultDto) {
            // The thread's name is printed to show which thread the proxy calls back on.
            println("   callback onInitCompleted on ${Thread.currentThread().name}: $initResult")
            this.initResult = initResult
        }

        override fun onMediationCompleted(mediationResult: MediationResultDto) {
            println("   callback onMediationCompleted on ${Thread.currentThread().name}: networks")
            // One line for each network in the result.
            mediationResult.networks.forEach { println("      $it") }
            this.mediationResult = mediationResult
        }
    }

    /**
     * The game's listener of one ad, as Unity's AndroidJavaProxy implements it: prints each
     * callback with its DTO and keeps its name in `events`.
     */
    private inner class GameAdListener(private val ad: String) :
        UnityInterstitialListener, UnityRewardedListener, UnityAppOpenListener, UnityBannerListener {
        /**
         * Prefixes the ad's name, so one events list serves every ad: GameAdListener("rewarded")
         * records onDismissed as "rewarded.onDismissed".
         */
        private fun callback(name: String, dto: Any? = null) {
            println("   callback $ad.$name on ${Thread.currentThread().name}${dto?.let { ": $it" } ?: ""}")
            events += "$ad.$name"
        }

        /**
         * contentToString lists the array's elements; an array's own toString would show only its
         * type and hash.
         */
        override fun onPrebiddingFinished(results: Array<PrebidResultDto>) = callback("onPrebiddingFinished", results.contentToString())
        override fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>) = callback("onLoaded", "$loadResult, extras $extras")
        override fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?) = callback("onFailedToLoad", "$loadError, $loadResult")
        override fun onShowed() = callback("onShowed")
        override fun onImpression(impressionData: ImpressionDataDto) = callback("onImpression", impressionData)
        override fun onClicked() = callback("onClicked")
        override fun onFailedToShow(showError: ShowErrorDto) = callback("onFailedToShow", showError)
        override fun onDismissed() = callback("onDismissed")
        override fun onEarnedReward() = callback("onEarnedReward")
        override fun onNetworkImpression(instances: Array<InstanceDto>, extras: Map<String, Any>) =
            callback("onNetworkImpression", instances.contentToString())
    }

    /**
     * Synchronized, because callbacks may append from a thread other than the one where waitFor
     * reads the list.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Prebid Mobile shows a full-screen ad in its own activity, which the app's process starts:
     * Robolectric records the start, and the example plays the system's part.
     */
    private fun startRenderActivity() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("   (the system starts ${intent.component?.shortClassName})")
        Robolectric.buildActivity(PrebidMobileRenderActivity::class.java, intent).setup()
    }

    private fun call(description: String, block: () -> Any?) {
        println("-> $description")
        // Unit, like null, prints as "nothing", so proxy calls that return no value don't print
        // "kotlin.Unit".
        println("<- returned ${block().takeUnless { it == Unit } ?: "nothing"}")
    }

    /**
     * The proxies post their work to the main thread, which the example runs on: let it run until
     * `done`.
     */
    private fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        // A do-while, so the looper is drained at least once even when done already holds.
        // waitFor(200) { false } thus just lets posted work run for about 10 passes.
        val deadline = System.currentTimeMillis() + timeoutMillis
        do {
            // idle() runs only the tasks already due and does not move the looper's clock.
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
        // One object serves as both the init and the mediation callback.
        val callbacks = GameCallbacks()

        call("XMediatorSdkProxy.setConsentInformation(hasUserConsent = true, doNotSell = false, isChildDirected = false, isCMPAutomationEnabled = null)") {
            // Positional: user consent, do not sell and child directed; the last two fields are
            // null.
            XMediatorSdkProxy.setConsentInformation(ConsentInformationDto(true, false, false, null, null))
        }
        call("XMediatorSdkProxy.setUserProperties(userId = player-42, installDate = 1700000000000, custom level = 7)") {
            // Positional: user id, install date, a null third field and custom properties. Here
            // level is the Int 7, not a string.
            XMediatorSdkProxy.setUserProperties(
                UserPropertiesDto("player-42", 1_700_000_000_000, null, CustomPropertiesDto(mapOf("level" to 7)))
            )
        }
        call("XMediatorSdkProxy.initialize(activity, \"unity-app-key\", InitSettingsDto(test = false, verbose = false, clientVersion = unity-6000.0), callbacks, callbacks)") {
            // Positional: test off, verbose off, the client version string, and three null fields.
            XMediatorSdkProxy.initialize(
                activity, "unity-app-key", InitSettingsDto(false, false, "unity-6000.0", null, null, null), callbacks, callbacks
            )
        }
        // Stops once init has failed, or once init has succeeded and the mediation result has come
        // too. A result with isSuccess false ends the wait without any mediation result.
        waitFor { callbacks.initResult != null && (callbacks.initResult?.isSuccess == false || callbacks.mediationResult != null) }

        // last() needs at least one recorded init request, or it throws.
        val request = backend.initRequests().last()
        println("The stand-in created sessions ${backend.sessions()}")
        println("Its init request carried consent ${request["consent"]}")
        println("user properties ${request["user_properties"]}")
        println("and app ${request["app"]}")

        interstitial(activity)
        rewarded(activity)
        appOpen(activity)
        banner(activity)
        bannerAds(activity)
        backend.stop()
    }

    /**
     * Between two levels: an interstitial of interstitial-main, served by Prebid Mobile's stand-in
     * (the best-priced instance fails, the next loads). Once it is destroyed its id is unknown to
     * the proxy: a show does nothing and isReady gives false.
     */
    private fun interstitial(activity: Activity) {
        // Empty until create returns; every later call in this section passes the id create gave.
        var id = ""
        call("InterstitialProxy.create(activity, \"interstitial-main\", false, false, listener)") {
            InterstitialProxy.create(activity, "interstitial-main", false, false, GameAdListener("interstitial")).also { id = it }
        }
        call("InterstitialProxy.load(id, CustomPropertiesDto(level = 7))") { InterstitialProxy.load(id, CustomPropertiesDto(mapOf("level" to 7))) }
        // Waits for either outcome, so isReady and show run even after a failed load.
        waitFor { "interstitial.onLoaded" in events || "interstitial.onFailedToLoad" in events }
        call("InterstitialProxy.isReady(id)") { InterstitialProxy.isReady(id) }
        call("InterstitialProxy.isAdSpaceCapped(id, \"level-end\")") { InterstitialProxy.isAdSpaceCapped(id, "level-end") }
        call("InterstitialProxy.show(id, activity, \"level-end\")") { InterstitialProxy.show(id, activity, "level-end") }
        // Waits until the show's start of the render activity is recorded, so startRenderActivity
        // has an intent to consume.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        startRenderActivity()
        waitFor { "interstitial.onDismissed" in events }
        call("InterstitialProxy.destroy(id)") { InterstitialProxy.destroy(id) }
        // The number of events before the calls with the destroyed id; the difference printed
        // below is 0 if they fire no callback.
        val count = events.size
        call("InterstitialProxy.show(id, activity) with the destroyed id") { InterstitialProxy.show(id, activity) }
        // Never done: it lets the main looper run for the full 500 ms, so anything the show posted
        // can fire.
        waitFor(timeoutMillis = 500) { false }
        call("InterstitialProxy.isReady(id) with the destroyed id") { InterstitialProxy.isReady(id) }
        println("   (callbacks since: ${events.size - count})")
    }

    /**
     * After a level the player asks for a reward: rewarded-main, served by Prebid Mobile's stand-in.
     */
    private fun rewarded(activity: Activity) {
        var id = ""
        call("RewardedProxy.create(activity, \"rewarded-main\", false, false, listener)") {
            RewardedProxy.create(activity, "rewarded-main", false, false, GameAdListener("rewarded")).also { id = it }
        }
        call("RewardedProxy.load(id, null)") { RewardedProxy.load(id, null) }
        waitFor { "rewarded.onLoaded" in events || "rewarded.onFailedToLoad" in events }
        call("RewardedProxy.isReady(id)") { RewardedProxy.isReady(id) }
        call("RewardedProxy.show(id, activity)") { RewardedProxy.show(id, activity) }
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        startRenderActivity()
        waitFor { "rewarded.onDismissed" in events }
        call("RewardedProxy.destroy(id)") { RewardedProxy.destroy(id) }
    }

    /**
     * When the game comes back to the foreground: an app-open ad of app-open-max, served by AppLovin
     * MAX post-bid's stand-in.
     */
    private fun appOpen(activity: Activity) {
        var id = ""
        call("AppOpenProxy.create(activity, \"app-open-max\", false, false, listener)") {
            AppOpenProxy.create(activity, "app-open-max", false, false, GameAdListener("appOpen")).also { id = it }
        }
        call("AppOpenProxy.load(id, null)") { AppOpenProxy.load(id, null) }
        waitFor { "appOpen.onLoaded" in events || "appOpen.onFailedToLoad" in events }
        call("AppOpenProxy.isReady(id)") { AppOpenProxy.isReady(id) }
        call("AppOpenProxy.show(id, activity, \"resume\")") { AppOpenProxy.show(id, activity, "resume") }
        // No render activity is started here; the dismiss comes from the app-open show alone.
        waitFor { "appOpen.onDismissed" in events }
        call("AppOpenProxy.destroy(id)") { AppOpenProxy.destroy(id) }
    }

    /**
     * A banner at the bottom of the game's screen: banner-main, served by Prebid Mobile's stand-in.
     * The proxy puts the banner's view over the game's and shows it once loaded.
     */
    private fun banner(activity: Activity) {
        var id = ""
        // Size and position are passed as ints: 0 for phone and 1 for bottom.
        call("BannerProxy.create(activity, \"banner-main\", size = 0 (phone), position = 1 (bottom), false, false, listener)") {
            BannerProxy.create(activity, "banner-main", 0, 1, false, false, GameAdListener("banner")).also { id = it }
        }
        // The ad space is set before load.
        call("BannerProxy.setAdSpace(id, \"lobby\")") { BannerProxy.setAdSpace(id, "lobby") }
        call("BannerProxy.load(id, null)") { BannerProxy.load(id, null) }
        // The proxy shows the banner once loaded, so an impression, or a failure, ends the wait.
        waitFor { "banner.onImpression" in events || "banner.onFailedToLoad" in events }
        call("BannerProxy.isReady(id)") { BannerProxy.isReady(id) }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The proxy adds the banner's view over the game's, so right after load the banner is the
        // content's last child.
        val view = content.getChildAt(content.childCount - 1)
        // Prints the same view's state again after each of the calls below.
        fun describe() = describe(view)
        describe()
        call("BannerProxy.hide(id)") { BannerProxy.hide(id) }
        // Never done: it gives the posted hide about 10 passes to take effect before the next
        // print.
        waitFor(timeoutMillis = 200) { false }
        describe()
        // Shown at x 10, y 20, so the next print takes the margins branch.
        call("BannerProxy.show(id, x = 10, y = 20)") { BannerProxy.show(id, 10, 20) }
        waitFor(timeoutMillis = 200) { false }
        describe()
        // After destroy the view has no parent, and describe prints "removed".
        call("BannerProxy.destroy(id)") { BannerProxy.destroy(id) }
        waitFor(timeoutMillis = 200) { false }
        describe()
    }

    /**
     * The cast expects FrameLayout.LayoutParams and throws on any other kind. Any visibility other
     * than VISIBLE prints "gone". Any gravity other than the two centered ones prints the margins,
     * so left 10 and top 20 print "top left, margins 10, 20 px". ", on top" is added when the view
     * is its parent's last child, and so is drawn above its siblings.
     */
    private fun describe(view: View) = println("   (the banner's view: " + (if (view.parent == null) "removed" else with(view.layoutParams as FrameLayout.LayoutParams) {
        "${if (view.visibility == View.VISIBLE) "visible" else "gone"}, " + when (gravity) {
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL -> "at the bottom"
            Gravity.TOP or Gravity.CENTER_HORIZONTAL -> "at the top"
            else -> "top left, margins $leftMargin, $topMargin px"
        } + (if (view.parent.let { it as ViewGroup }.let { it.getChildAt(it.childCount - 1) } == view) ", on top" else "")
    }) + ")")

    /**
     * The game's listener of the banners it makes by placement id, as Unity's AndroidJavaProxy
     * implements it.
     */
    private inner class GameBannerAdsListener : UnityBannerAdsListener {
        // The placement id follows after a space, for example "bannerAds.onLoaded banner-main".
        private fun callback(name: String, placementId: String, dto: Any? = null) {
            println("   callback bannerAds.$name($placementId) on ${Thread.currentThread().name}${dto?.let { ": $it" } ?: ""}")
            events += "bannerAds.$name $placementId"
        }

        override fun onLoaded(placementId: String, loadResult: LoadResultDto, extras: Map<String, Any>) =
            callback("onLoaded", placementId, "$loadResult, extras $extras")
        override fun onImpression(placementId: String, impressionData: ImpressionDataDto) = callback("onImpression", placementId, impressionData)
        override fun onClicked(placementId: String) = callback("onClicked", placementId)
    }

    /**
     * Banners by placement id, through the facade that the SDK's start set up: banner-main (Prebid
     * Mobile's stand-in) at the top, and an adaptive banner of banner-pangle (Pangle's stand-in) as
     * wide as the screen at the bottom. The game's own view, added after, stays under them.
     */
    private fun bannerAds(activity: Activity) {
        // Added before create, so the first load of banner-main is heard.
        call("BannerAdsProxy.addListener(listener)") { BannerAdsProxy.addListener(GameBannerAdsListener()) }
        call("BannerAdsProxy.create(activity, \"banner-main\", size = 0 (phone), position = 0 (top))") {
            BannerAdsProxy.create(activity, "banner-main", 0, 0)
        }
        call("BannerAdsProxy.setAdSpace(\"banner-main\", \"menu\")") { BannerAdsProxy.setAdSpace("banner-main", "menu") }
        waitFor { "bannerAds.onLoaded banner-main" in events }
        call("BannerAdsProxy.isReady(\"banner-main\")") { BannerAdsProxy.isReady("banner-main") }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The earlier banner was destroyed, so the content's last child is now banner-main's view.
        val view = content.getChildAt(content.childCount - 1)
        describe(view)
        println("   (the game adds a view of its own)")
        // Added after the banner, so the game's view is now the last child. The following prints
        // show whether the banner stays on top.
        activity.addContentView(View(activity), FrameLayout.LayoutParams(100, 100))
        call("BannerAdsProxy.show(\"banner-main\", position = 0 (top))") { BannerAdsProxy.show("banner-main", 0) }
        waitFor { "bannerAds.onImpression banner-main" in events }
        describe(view)
        call("BannerAdsProxy.hide(\"banner-main\")") { BannerAdsProxy.hide("banner-main") }
        waitFor(timeoutMillis = 200) { false }
        describe(view)
        call("BannerAdsProxy.show(\"banner-main\")") { BannerAdsProxy.show("banner-main") }
        waitFor(timeoutMillis = 200) { false }
        describe(view)
        // Counts the loads so far, so the wait below ends only on the load that this call starts.
        val loads = events.count { it == "bannerAds.onLoaded banner-main" }
        call("BannerAdsProxy.load(\"banner-main\")") { BannerAdsProxy.load("banner-main") }
        waitFor { events.count { it == "bannerAds.onLoaded banner-main" } > loads }
        // An id that was never created: the call prints what the proxy answers.
        call("BannerAdsProxy.isReady(\"banner-never-created\")") { BannerAdsProxy.isReady("banner-never-created") }
        // banner-main is hidden before the adaptive banner is created.
        call("BannerAdsProxy.hide(\"banner-main\")") { BannerAdsProxy.hide("banner-main") }

        call("BannerAdsProxy.createAdaptiveSize(activity, maxWidth = -1 (the screen's width))") {
            // The returned size is printed as "width x height dp".
            BannerAdsProxy.createAdaptiveSize(activity, -1).let { "${it.width} x ${it.height} dp" }
        }
        call("BannerAdsProxy.createAdaptive(activity, \"banner-pangle\", maxWidth = -1, position = 1 (bottom))") {
            BannerAdsProxy.createAdaptive(activity, "banner-pangle", -1, 1)
        }
        waitFor { "bannerAds.onLoaded banner-pangle" in events }
        call("BannerAdsProxy.show(\"banner-pangle\")") { BannerAdsProxy.show("banner-pangle") }
        waitFor { "bannerAds.onImpression banner-pangle" in events }
        // The content's last child is banner-pangle's view at this point.
        describe(content.getChildAt(content.childCount - 1))
    }
}
