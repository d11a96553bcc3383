/*
 * Runs a whole host-app session on Robolectric's main thread against a local back end started from
 * BackendStandIn. It points HostSupplier at that server, writes the saved toggles, sets consent
 * and user properties, and starts the SDK. It then drives each ad format through the facade
 * (XMediatorAds) and the core API (Interstitial, Banner, AppOpen). Every SDK call goes through
 * call, which prints the call and its return. Every callback goes through callback or event, and
 * event also appends "name placementId" to the shared events list. waitFor pumps the main looper
 * until such an entry, or a back-end record, shows up, so the sections depend on running in the
 * order run gives them.
 */
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.StrictMode
import com.drabenex.xmediator.core.api.AppOpen
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.xmediator.core.api.Banner
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.XMediatorSdk
import com.drabenex.xmediator.core.api.entities.ConsentInformation
import com.drabenex.xmediator.core.api.entities.CustomProperties
import com.drabenex.xmediator.core.api.entities.ImpressionData
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.initialization.Initializer
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LoggingAppender
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.mediation.prebid_mobile.activity.PrebidMobileRenderActivity
import com.weldedor.android.xmediator.api.BannerAds
import com.weldedor.android.xmediator.api.InterstitialAds
import com.weldedor.android.xmediator.api.RewardedAds
import com.weldedor.android.xmediator.api.XMediatorAds
import org.junit.Test
import org.junit.runner.RunWith
import org.prebid.mobile.api.rendering.DisplayView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking

/**
 * The host app's part: an app that sets consent and user properties, starts the SDK against the
 * back end's stand-in, then loads and shows an interstitial and a rewarded ad and puts a banner on
 * screen (served by Prebid Mobile's stand-in), then ads served by the other networks' stand-ins
 * (AppLovin MAX's with an app-open ad too), printing each call, what it returned and which
 * callbacks fired.
 * Run: mvn -q test -Dtest=AppExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * An empty activity that Robolectric builds and drives to the resumed state. The SDK starts
     * from it and shows ads over it, and banners are added to its content.
     */
    class ExampleActivity : Activity()

    /**
     * Runs the block once, between the two prints, so any callback fired during the call prints
     * between "->" and "<-". Only null is replaced by "nothing": a block that returns Unit prints
     * "kotlin.Unit".
     */
    private fun call(description: String, block: () -> Any?) {
        println("-> $description")
        println("<- returned ${block() ?: "nothing"}")
    }

    /**
     * An InitResult.Error prints as its simple class name with its message in parentheses, for
     * example "Error (some message)". Every other value prints through its own toString.
     */
    private fun callback(name: String, value: Any) =
        println("   callback $name: ${if (value is InitResult.Error) "${value.javaClass.simpleName} (${value.message})" else value}")

    /**
     * The callbacks come on the main thread, which the example runs on: let it run, its clock
     * moving as time passes, until `done`.
     */
    private fun waitFor(timeoutMillis: Long = 15_000, done: () -> Boolean) {
        // Checks done before each pass, so a condition that already holds returns at once. When
        // the deadline passes, waitFor just returns without an error, and the caller carries on.
        // The default of 15 000 ms gives about 750 passes, since each pass sleeps 20 ms of real
        // time.
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (!done() && System.currentTimeMillis() < deadline) {
            // idleFor moves the paused looper's clock 20 ms and runs what falls due, so delayed
            // posts come due only as passes add up; the 3 s banner refresh needs about 150 passes.
            // The real sleep after it gives background threads time to post their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        // The server's URLs go into HostSupplier before any SDK call, so every request the SDK
        // makes from here on reaches this server.
        val backend = BackendStandIn.start(BackendStandIn.DEFAULT_CONFIG)
        println("Back end stand-in at ${backend.url()}")
        HostSupplier.host = backend.url()
        HostSupplier.loggerHost = backend.loggerUrl()
        // An app's build merges in androidx-startup's provider, which starts the process lifecycle
        // (the app in the foreground or not) that banners follow: Robolectric starts no provider.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
            .invoke(null, RuntimeEnvironment.getApplication())
        // setup() drives the activity through create, start and resume, so it is in the foreground
        // when the SDK starts from it.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()

        // The app started once before against this back end, whose init answer turned on the
        // toggles that gate steps of the start (device properties, adapter versions, the health
        // tracker, strict mode); the SDK kept them for the next start. They are written here, through
        // the SDK's own code, as that start left them; this start runs in a new process, with no
        // toggles in memory.
        XMediatorToggles.load(activity.application)
        // Reads the "toggles" array of the default config's init answer and saves it as a set of
        // strings. load runs first, with the application, and save then writes the set.
        XMediatorToggles.save(BackendStandIn.readDefaultConfig()["init"].asJsonObject["toggles"].asJsonArray.map { it.asString }.toSet())
        XMediatorToggles.internalToggles = emptySet()

        // Consent and user properties are set before the start, which is why the init request read
        // after the start carries both.
        call("XMediatorAds.setConsentInformation(hasUserConsent = true, doNotSell = false, isChildDirected = false)") {
            XMediatorAds.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = false, isChildDirected = false))
        }
        // The custom property goes in as the string "7" through the builder, and it shows up in
        // the init request's user_properties.
        val userProperties = UserProperties(
            userId = "user-42",
            customProperties = CustomProperties.Builder().addString("level", "7").build(),
        )
        call("XMediatorAds.setUserProperties(userId = user-42, custom level = 7)") {
            XMediatorAds.setUserProperties(userProperties)
        }

        // Written only by the init callback; waitFor below polls it on the main thread.
        var initResult: InitResult? = null
        call("XMediatorAds.startWith(activity, \"example-app-key\", InitSettings())") {
            XMediatorAds.startWith(activity, "example-app-key", InitSettings()) {
                callback("initCallback", it)
                initResult = it
            }
        }
        // If no answer comes within 15 s, initResult stays null, and the loop below never runs
        // because null is not an InitResult.Success.
        waitFor { initResult != null }

        // The facade's start reports only the init result; the core's start also reports the
        // partners. Started again with the same key, it replays the session and, once the
        // partners are done, their results.
        var mediationResult: MediationResult? = null
        // Runs only after a successful init. Each pass calls the core's initialize again and gives
        // it 500 ms; while the partners are not done, mediationResult stays null and another pass
        // calls again. Several initialize calls may therefore print before one brings the
        // mediation result, and an Error init result skips the loop entirely.
        while (mediationResult == null && initResult is InitResult.Success) {
            call("XMediatorSdk.initialize(activity, \"example-app-key\", InitSettings(), initCallback, mediationCallback)") {
                XMediatorSdk.initialize(activity, "example-app-key", InitSettings(), { callback("initCallback", it) }) {
                    callback("mediationCallback", it)
                    mediationResult = it
                }
            }
            waitFor(timeoutMillis = 500) { mediationResult != null }
        }

        // last() needs at least one recorded init request; with none it throws, and the run ends
        // here.
        val request = backend.initRequests().last()
        println("The stand-in created sessions ${backend.sessions()}")
        println("Its init request carried consent ${request["consent"]}")
        println("and user properties ${request["user_properties"]}")
        println("The toggles kept from the last start were on: its init request carried the adapters' versions ${request["sdk"]}")
        println("and the device ${request["device"]} (an empty ifa: no advertising id on this device)")
        println("Strict mode is set: ${StrictMode.getVmPolicy()}")

        // A second start with a different key: the callback's value is kept only so the wait can
        // end, and the printed result shows how the facade answers.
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

        // The sections share events and the facade listeners. interstitials adds the interstitial
        // listener, rewarded adds the rewarded one, and banners adds the banner one. The later
        // sections wait on events that only those listeners record, so they must run after them.
        healthTracker(activity)
        interstitials(activity)
        // Read here because interstitials has by now caused at least one waterfall request; last()
        // throws on an empty list.
        println("Its waterfall request carried the device ${backend.received("/xmediator/waterfall").last().json()["device"]}")
        rewarded(activity)
        banners(activity, backend)
        coreInterstitial(activity)

        // Impressions, clicks, closes and rewards are sent as they happen; wait for the last close.
        waitFor { backend.notifications().count { it.path.endsWith("/closed") } >= 2 }
        println("The stand-in recorded these notifications:")
        // The placement id prints as a JSON element, so a string id keeps its quotes.
        backend.notifications().forEach { println("   ${it.path} placement ${it.json()["placement_id"]}") }
        ironSourceAndPangle(activity, backend)
        max(activity)
        adColonyFacebookAndInMobi(activity)
        networkBanners(activity, backend)
        // nextSession reads waterfall requests recorded over the whole run, so the back end is
        // stopped only after it.
        nextSession(backend)
        backend.stop()
    }

    /**
     * The health tracker counts, in its database, each time the main thread stays blocked through
     * one of its 5 s checks: the app blocks it for 11 s, which takes in a whole check.
     */
    private fun healthTracker(activity: Activity) {
        // The DAO comes from the database that HealthCheckDatabase.getInstance returns for this
        // application.
        val dao = HealthCheckDatabase.getInstance(activity.application).healthCheckDao()
        // A lambda, so each count() runs the suspend query again; runBlocking waits for its result
        // on the calling thread.
        val count = { runBlocking { dao.countByType(EventType.ANR.ordinal) } }
        println("The health tracker's database counts ANR events: ${count()}")
        // The example runs on the main thread, so this sleep blocks it. No looper work runs during
        // the 11 s, which then counts against the tracker's checks.
        call("(the app blocks the main thread for 11 s)") { Thread.sleep(11_000) }
        // The query's result is taken as non-null. The wait lets the looper catch up until the
        // count goes above zero, or 15 s pass.
        waitFor { count()!! > 0 }
        println("The health tracker's database counts ANR events: ${count()}")
    }

    /**
     * The app's next session, in a new process over the same app data (Robolectric runs one process:
     * the example plays the new one's start with a new `Initializer` and no toggles in memory). The
     * waterfall request of interstitial-main carries the history of the session above, where it
     * loaded and showed; that of unknown-placement, which never loaded, carries none.
     */
    private fun nextSession(backend: BackendStandIn) {
        // Empties the toggles held in memory, as in a new process; those saved earlier stay on
        // disk.
        XMediatorToggles.internalToggles = emptySet()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var initResult: InitResult? = null
        call("(the app starts in a new process) Initializer().initialize(activity, \"example-app-key\", InitSettings(), ...)") {
            // A new Initializer with its own state, and a mediation callback that does nothing,
            // since only the init result is waited for.
            Initializer().initialize(activity, "example-app-key", InitSettings(), { callback("initCallback", it); initResult = it }) {}
        }
        waitFor { initResult != null }
        for (id in listOf("interstitial-main", "unknown-placement")) {
            // A lambda, so each call reads the waterfall requests recorded so far, again, and
            // keeps those whose placement_id equals id.
            val requests = { backend.received("/xmediator/waterfall").map { it.json() }.filter { it["placement_id"].asString == id } }
            // Both placements already have requests from earlier in the run, so the wait below
            // ends only when a request beyond those counted here arrives.
            val before = requests().size
            call("Interstitial.create(activity, \"$id\").load()") { Interstitial.create(activity, id).load() }
            waitFor { requests().size > before }
            // The newest request for the placement is the one this load just caused.
            println("Its waterfall request carried the stats ${requests().last()["stats"]}")
        }
    }

    /**
     * Entries of the form "name placementId", in arrival order, that waits look up by exact string
     * or count. Nothing clears the list, so a wait for an entry that is already present returns at
     * once. That is why repeated banner loads are waited for by count.
     */
    private val events = mutableListOf<String>()

    /**
     * A non-null detail follows a comma: event("onShowed", "a") prints placement "a", while a
     * detail "x" prints placement "a", x.
     */
    private fun event(name: String, placementId: String, detail: Any? = null) {
        events += "$name $placementId"
        callback(name, "placement \"$placementId\"" + (detail?.let { ", $it" } ?: ""))
    }

    /**
     * One object added to the facade hears every interstitial placement, and the placementId
     * argument tells them apart in events.
     */
    private val interstitialListener = object : InterstitialAds.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) = event("onLoaded", placementId, loadResult.describe())
        override fun onShowed(placementId: String) = event("onShowed", placementId)
        override fun onImpression(placementId: String, impressionData: ImpressionData) =
            event("onImpression", placementId, "${impressionData.networkName}, ecpm ${impressionData.ecpm}")
        override fun onClicked(placementId: String) = event("onClicked", placementId)
        override fun onFailedToShow(placementId: String, showError: ShowError) = event("onFailedToShow", placementId, showError)
        override fun onDismissed(placementId: String) = event("onDismissed", placementId)
    }

    /**
     * Like the interstitial listener, with onEarnedReward in place of onClicked.
     */
    private val rewardedListener = object : RewardedAds.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) = event("onLoaded", placementId, loadResult.describe())
        override fun onShowed(placementId: String) = event("onShowed", placementId)
        override fun onImpression(placementId: String, impressionData: ImpressionData) =
            event("onImpression", placementId, "${impressionData.networkName}, ecpm ${impressionData.ecpm}")
        override fun onFailedToShow(placementId: String, showError: ShowError) = event("onFailedToShow", placementId, showError)
        override fun onDismissed(placementId: String) = event("onDismissed", placementId)
        override fun onEarnedReward(placementId: String) = event("onEarnedReward", placementId)
    }

    /**
     * Hears only loads, impressions and clicks. A banner's load failure therefore reaches the
     * example only through the core Banner below.
     */
    private val bannerListener = object : BannerAds.Listener {
        override fun onLoaded(placementId: String, loadResult: LoadResult) = event("onLoaded", placementId, loadResult.describe())
        override fun onImpression(placementId: String, impressionData: ImpressionData) =
            event("onImpression", placementId, "${impressionData.networkName}, ecpm ${impressionData.ecpm}")
        override fun onClicked(placementId: String) = event("onClicked", placementId)
    }

    /**
     * One entry for each waterfall instance, with its name, its ecpm and its runtime class's
     * simple name, joined with ", ".
     */
    private fun LoadResult.describe() =
        "waterfall ${instances.joinToString { "${it.information.name} (ecpm ${it.information.ecpm}): ${it.javaClass.simpleName}" }}"

    /**
     * Prebid Mobile shows a full-screen ad in its own activity, which the app's process starts:
     * Robolectric records the start, and the example plays the system's part.
     */
    private fun startRenderActivity() {
        // nextStartedActivity takes the oldest start that the shadow application has recorded and
        // removes it, so each call consumes one start.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("   (the system starts ${intent.component?.shortClassName})")
        // Creating and resuming the render activity with the recorded intent lets the ad be shown;
        // the dismiss callbacks waited for next depend on it.
        Robolectric.buildActivity(PrebidMobileRenderActivity::class.java, intent).setup()
    }

    private fun interstitials(activity: Activity) {
        call("XMediatorAds.Interstitial.addListener(listener)") { XMediatorAds.Interstitial.addListener(interstitialListener) }
        // With nothing loaded, the show should end in onFailedToShow. The wait matches on the name
        // only, whatever placement id comes with it.
        call("XMediatorAds.Interstitial.show(activity) before any load") { XMediatorAds.Interstitial.show(activity) }
        waitFor { events.any { it.startsWith("onFailedToShow") } }
        call("XMediatorAds.Interstitial.load(\"interstitial-main\")") { XMediatorAds.Interstitial.load("interstitial-main") }
        waitFor { "onLoaded interstitial-main" in events }
        call("XMediatorAds.Interstitial.isReady(\"interstitial-main\")") { XMediatorAds.Interstitial.isReady("interstitial-main") }
        call("XMediatorAds.Interstitial.show(\"interstitial-main\", activity)") { XMediatorAds.Interstitial.show("interstitial-main", activity) }
        // Called right after the show returns: the show's start of the render activity must
        // already be recorded by then, or nextStartedActivity has nothing to return.
        startRenderActivity()
        waitFor { "onDismissed interstitial-main" in events }
        println("   (the facade loads a dismissed placement again at once)")
    }

    private fun rewarded(activity: Activity) {
        call("XMediatorAds.Rewarded.addListener(listener)") { XMediatorAds.Rewarded.addListener(rewardedListener) }
        call("XMediatorAds.Rewarded.load(\"rewarded-main\")") { XMediatorAds.Rewarded.load("rewarded-main") }
        waitFor { "onLoaded rewarded-main" in events }
        call("XMediatorAds.Rewarded.isReady()") { XMediatorAds.Rewarded.isReady() }
        call("XMediatorAds.Rewarded.show(\"rewarded-main\", activity)") { XMediatorAds.Rewarded.show("rewarded-main", activity) }
        startRenderActivity()
        waitFor { "onDismissed rewarded-main" in events }
    }

    /**
     * Walks the view tree depth first. A leaf prints its class name, and a group adds its children
     * in brackets, so a group holding one leaf prints "FrameLayout [TextView]" and an empty group
     * prints "FrameLayout []".
     */
    private fun View.describe(): String =
        javaClass.simpleName + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).joinToString(", ", " [", "]") { group.getChildAt(it).describe() } } ?: "")

    /**
     * Depth-first: the view itself is checked before its children, and the first DisplayView or
     * view with a click listener wins. It returns null when there is none, and then the
     * ?.performClick() calls below do nothing.
     */
    private fun View.adView(): View? =
        if (this is DisplayView || hasOnClickListeners()) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).adView() } }

    /**
     * A banner shows its ad in the view the app puts on screen; the back end's refresh time for
     * banner-main is 3 s, after which (on screen) it loads a new ad. Its load failures reach no
     * facade listener (it tries again later), so the core's banner shows one.
     */
    private fun banners(activity: Activity, backend: BackendStandIn) {
        // The facade's warnings go to the SDK's log, which the app may read through an appender.
        XMediatorLogger.addLoggingAppender(object : LoggingAppender {
            // Only warnings of category SI-BANNER print. The appender is never removed, so it
            // stays active for the rest of the run.
            override fun sendLog(category: Category, level: Level, message: String) {
                if (level == Level.WARN && category.value == "SI-BANNER") println("   log warning: $message")
            }
        })
        call("XMediatorAds.Banner.addListener(listener)") { XMediatorAds.Banner.addListener(bannerListener) }
        call("XMediatorAds.Banner.create(\"banner-main\", Banner.Size.Phone)") { XMediatorAds.Banner.create("banner-main", Banner.Size.Phone) }
        waitFor { "onLoaded banner-main" in events }
        // The view exists once onLoaded has come; !! throws if getView returns null.
        val view = XMediatorAds.Banner.getView("banner-main")!!
        call("XMediatorAds.Banner.getView(\"banner-main\")") { view.describe() }
        call("activity.addContentView(view, wrap content)") {
            // Added on screen: from here the banner can count an impression and refresh.
            activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        waitFor { "onImpression banner-main" in events }
        call("(the user taps the ad) view.performClick() on the ad's view") { view.adView()?.performClick() }
        waitFor { "onClicked banner-main" in events }
        // The first "onLoaded banner-main" is already in events, so a second one means the refresh
        // loaded a new ad. 3 s on screen is about 150 of waitFor's clock steps.
        waitFor { events.count { it == "onLoaded banner-main" } >= 2 }
        println("   (3 s on screen: the banner refreshed) getView now holds ${view.describe()}")
        // A manual load adds a third onLoaded, so this wait counts to 3.
        call("XMediatorAds.Banner.load(\"banner-main\")") { XMediatorAds.Banner.load("banner-main") }
        waitFor { events.count { it == "onLoaded banner-main" } >= 3 }
        // A placement that was never created: the two calls print what the facade returns, and any
        // warning prints through the appender above.
        call("XMediatorAds.Banner.load(\"banner-never-created\")") { XMediatorAds.Banner.load("banner-never-created") }
        call("XMediatorAds.Banner.getView(\"banner-never-created\")") { XMediatorAds.Banner.getView("banner-never-created") }
        // Keeps the last path segment of each notification for banner-main, so "/a/b/clicked"
        // becomes "clicked".
        println("The stand-in recorded for banner-main: ${backend.notifications().filter { it.json()["placement_id"].asString == "banner-main" }.map { it.path.substringAfterLast('/') }}")

        var failed = false
        // A core banner of its own, outside the facade. Its listener is set before load, so the
        // failure is heard, and failed ends the wait.
        val banner = Banner.create(activity, "unknown-placement", Banner.Size.Phone)
        println("-> Banner.create(activity, \"unknown-placement\", Banner.Size.Phone)")
        banner.listener = object : Banner.Listener {
            override fun onLoaded(loadResult: LoadResult) = callback("onLoaded", loadResult.describe())
            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) = callback("onFailedToLoad", loadError).also { failed = true }
            override fun onImpression(impressionData: ImpressionData) = callback("onImpression", impressionData.networkName)
            override fun onClicked() = callback("onClicked", "")
        }
        call("banner.load()") { banner.load() }
        waitFor { failed }
        call("banner.isReady") { banner.isReady }
        call("banner.destroy()") { banner.destroy() }
    }

    /**
     * ironSource, Pangle and Pangle C2S through the facade, served by their SDKs' stand-ins: each
     * placement loads (on interstitial-ironsource and interstitial-pangle, after an instance that
     * the SDK's stand-in fails) and shows. ironSource's token goes to the back end's auction in
     * the waterfall request; Pangle C2S bids on the device and its bid rides in the request.
     */
    private fun ironSourceAndPangle(activity: Activity, backend: BackendStandIn) {
        // Each placement is loaded and shown before the next one starts, because loadAndShow waits
        // for the dismiss.
        for (id in listOf("interstitial-ironsource", "interstitial-pangle", "interstitial-pangle-c2s")) {
            loadAndShow("Interstitial", id, { XMediatorAds.Interstitial.load(id) }) { XMediatorAds.Interstitial.show(id, activity) }
        }
        for (id in listOf("rewarded-ironsource", "rewarded-pangle", "rewarded-pangle-c2s")) {
            loadAndShow("Rewarded", id, { XMediatorAds.Rewarded.load(id) }) { XMediatorAds.Rewarded.show(id, activity) }
        }
        // requests.last() is the newest waterfall request of any placement. last { } throws if no
        // request matches rewarded-pangle-c2s.
        val requests = backend.received("/xmediator/waterfall").map { it.json() }
        println("The waterfall requests carried the server bidders ${requests.last()["server_bidders"]}")
        println("and, for rewarded-pangle-c2s, the device's bids ${requests.last { it["placement_id"].asString == "rewarded-pangle-c2s" }["bids"]}")
    }

    /**
     * AdColony, Meta Audience Network and InMobi through the facade, served by their SDKs' stand-ins,
     * which show an ad without an activity: each interstitial placement's best-priced instance is
     * one that its SDK's stand-in does not fill, so its waterfall falls back to the next. (The
     * server bidders that ironSourceAndPangle prints hold Facebook's and InMobi's buyer ids.) Each
     * banner placement's ad goes on screen, where it tells its impression, and is tapped.
     */
    private fun adColonyFacebookAndInMobi(activity: Activity) {
        // Builds three placement ids from each name, for example "facebook" gives
        // interstitial-facebook, rewarded-facebook and banner-facebook.
        for (network in listOf("adcolony", "facebook", "inmobi")) {
            val interstitial = "interstitial-$network"
            loadAndShow("Interstitial", interstitial, { XMediatorAds.Interstitial.load(interstitial) }) { XMediatorAds.Interstitial.show(interstitial, activity) }
            val rewarded = "rewarded-$network"
            loadAndShow("Rewarded", rewarded, { XMediatorAds.Rewarded.load(rewarded) }) { XMediatorAds.Rewarded.show(rewarded, activity) }
            val banner = "banner-$network"
            call("XMediatorAds.Banner.create(\"$banner\", Banner.Size.Phone)") { XMediatorAds.Banner.create(banner, Banner.Size.Phone) }
            // This wait relies on the banner listener that banners added to the facade.
            waitFor { "onLoaded $banner" in events }
            val view = XMediatorAds.Banner.getView(banner)!!
            call("activity.addContentView(XMediatorAds.Banner.getView(\"$banner\"), wrap content)") {
                activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            waitFor { "onImpression $banner" in events }
            // The description is built before the block runs, so adView() walks the tree once for
            // the text and again for the tap.
            call("(the user taps the ad) performClick() on ${view.adView()?.javaClass?.simpleName} in ${view.describe()}") { view.adView()?.performClick() }
            waitFor { "onClicked $banner" in events }
        }
    }

    /**
     * ads is used only in the printed text. It waits for the load and then the dismiss, and starts
     * no render activity. Because events is never cleared, each placement passed here is used only
     * once.
     */
    private fun loadAndShow(ads: String, placementId: String, load: () -> Unit, show: () -> Unit) {
        call("XMediatorAds.$ads.load(\"$placementId\")", load)
        waitFor { "onLoaded $placementId" in events }
        call("XMediatorAds.$ads.show(\"$placementId\", activity)", show)
        waitFor { "onDismissed $placementId" in events }
    }

    /**
     * The facade's listeners hear of no load failure (the facade loads again later), so the
     * core's interstitial shows it.
     */
    private fun coreInterstitial(activity: Activity) {
        var failed = false
        // A core interstitial of its own, outside the facade; its listener is set before load, so
        // the failure ends the wait.
        val interstitial = Interstitial.create(activity, "unknown-placement")
        println("-> Interstitial.create(activity, \"unknown-placement\")")
        interstitial.listener = object : Interstitial.Listener {
            override fun onLoaded(loadResult: LoadResult) = callback("onLoaded", loadResult.describe())
            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) = callback("onFailedToLoad", loadError).also { failed = true }
            override fun onShowed() = callback("onShowed", "")
            override fun onImpression(impressionData: ImpressionData) = callback("onImpression", impressionData.networkName)
            override fun onClicked() = callback("onClicked", "")
            override fun onFailedToShow(showError: ShowError) = callback("onFailedToShow", showError)
            override fun onDismissed() = callback("onDismissed", "")
        }
        call("interstitial.load()") { interstitial.load() }
        waitFor { failed }
        call("interstitial.isReady") { interstitial.isReady }
        // Prints isReady before destroy; the object is not used after destroy.
        call("interstitial.destroy()") { interstitial.destroy() }
    }

    /**
     * MAX bids on the device in interstitial-max (its bid slot is in the partner's bid_config), so
     * the waterfall holds its won bid, whose ad is already loaded; MAX post-bid serves rewarded-max
     * (its first instance, an unknown ad unit, fails and the next one loads) and app-open-max.
     */
    private fun max(activity: Activity) {
        // Served through the facade's interstitial listener, so "onLoaded interstitial-max"
        // appears in events.
        call("XMediatorAds.Interstitial.load(\"interstitial-max\")") { XMediatorAds.Interstitial.load("interstitial-max") }
        waitFor { "onLoaded interstitial-max" in events }
        call("XMediatorAds.Interstitial.show(\"interstitial-max\", activity)") { XMediatorAds.Interstitial.show("interstitial-max", activity) }
        waitFor { "onDismissed interstitial-max" in events }
        call("XMediatorAds.Rewarded.load(\"rewarded-max\")") { XMediatorAds.Rewarded.load("rewarded-max") }
        waitFor { "onLoaded rewarded-max" in events }
        call("XMediatorAds.Rewarded.show(\"rewarded-max\", activity)") { XMediatorAds.Rewarded.show("rewarded-max", activity) }
        waitFor { "onDismissed rewarded-max" in events }

        // Created without an activity. Its listener goes through event, so the waits below find
        // "onLoaded app-open-max" and "onDismissed app-open-max".
        val appOpen = AppOpen.create("app-open-max")
        println("-> AppOpen.create(\"app-open-max\")")
        appOpen.listener = object : AppOpen.Listener {
            override fun onLoaded(loadResult: LoadResult) = event("onLoaded", "app-open-max", loadResult.describe())
            override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) = event("onFailedToLoad", "app-open-max", loadError)
            override fun onShowed() = event("onShowed", "app-open-max")
            override fun onImpression(impressionData: ImpressionData) =
                event("onImpression", "app-open-max", "${impressionData.networkName}, ecpm ${impressionData.ecpm}")
            override fun onClicked() = event("onClicked", "app-open-max")
            override fun onFailedToShow(showError: ShowError) = event("onFailedToShow", "app-open-max", showError)
            override fun onDismissed() = event("onDismissed", "app-open-max")
        }
        call("appOpen.load()") { appOpen.load() }
        waitFor { "onLoaded app-open-max" in events }
        call("appOpen.isReady") { appOpen.isReady }
        // Prints whether the ad space "launch" is capped before the show uses that same ad space.
        call("appOpen.isAdSpaceCapped(\"launch\")") { appOpen.isAdSpaceCapped("launch") }
        call("appOpen.show(activity, \"launch\")") { appOpen.show(activity, "launch") }
        waitFor { "onDismissed app-open-max" in events }
        call("appOpen.destroy()") { appOpen.destroy() }
        // Read again after destroy, to print the object's state once destroyed.
        call("appOpen.isReady") { appOpen.isReady }
    }

    /**
     * Banners through the facade, served by MAX (its bid made on the device), MAX post-bid,
     * ironSource (demand-only, and won in the back end's auction), Pangle and Pangle C2S (its bid
     * made on the device): each loads (banner-max-postbid, banner-ironsource and banner-pangle after
     * an instance that the SDK's stand-in fails), its view, holding the network's ad view, goes on
     * screen in place of the last one, tells its impression, and the ad is tapped.
     */
    private fun networkBanners(activity: Activity, backend: BackendStandIn) {
        for (id in listOf("banner-max", "banner-max-postbid", "banner-ironsource", "banner-ironsource-bid", "banner-pangle", "banner-pangle-c2s")) {
            call("XMediatorAds.Banner.create(\"$id\", Banner.Size.Phone)") { XMediatorAds.Banner.create(id, Banner.Size.Phone) }
            waitFor { "onLoaded $id" in events }
            val view = XMediatorAds.Banner.getView(id)!!
            call("XMediatorAds.Banner.getView(\"$id\")") { view.describe() }
            // setContentView replaces the whole content, so each placement's view takes the place
            // of the one before it.
            call("activity.setContentView(view)") { activity.setContentView(view) }
            waitFor { "onImpression $id" in events }
            // Follows the first child down until a leaf or an empty group, and last() is that
            // view. FrameLayout, then FrameLayout, then SomeAdView yields SomeAdView. Unlike
            // adView(), it does not look for click listeners.
            val adView = generateSequence(view) { (it as? ViewGroup)?.takeIf { group -> group.childCount > 0 }?.getChildAt(0) }.last()
            call("(the user taps the ad) ${adView.javaClass.simpleName}.performClick()") { adView.performClick() }
            waitFor { "onClicked $id" in events }
        }
        val requests = backend.received("/xmediator/waterfall").map { it.json() }
        for (id in listOf("banner-max", "banner-pangle-c2s")) {
            // last { } takes the newest waterfall request of each placement and throws if there is
            // none.
            println("The waterfall request of $id carried the device's bids ${requests.last { it["placement_id"].asString == id }["bids"]}")
        }
    }
}
