/*
 * Builds the shared fixture for the SDK tests: one BackendStandIn per process, answering a config
 * made from the default plus extra partners and placements, and helpers that run the main looper
 * until a callback comes. Tests call start to run an Initializer to completion, activity to get a
 * resumed activity with the process lifecycle running, and await or notifications to poll the back
 * end. RecordingNetwork and HeldNetwork are the classes the config names. RecordingNetwork keeps
 * the last initialize params in a companion field, and HeldNetwork keeps loading interstitial
 * adapters in a shared list, so both carry state from one test to the next within a process.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import com.drabenex.xmediator.core.api.AppOpen
import com.drabenex.xmediator.core.api.Interstitial
import com.drabenex.xmediator.core.api.Rewarded
import com.drabenex.xmediator.core.api.entities.ImpressionData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.LoadResult
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.api.entities.ShowError
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.mediation.prebid_mobile.XMediatorPrebidMobileMediationNetwork
import com.drabenex.xmediator.mediation.prebid_mobile.activity.PrebidMobileRenderActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.lang.ref.WeakReference
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/**
 * The back end's stand-in for the whole test run (the SDK keeps the host of its first request),
 * answering from the default config plus one partner whose class the tests hold, one whose class
 * is not built, and the tests' placements, served by Prebid Mobile: an ad markup that begins with
 * "unknown" is not filled. The main thread's clock stands still unless a test moves it.
 */
object StandIn {
    /**
     * Built once, when StandIn is first touched. The setter is private, so only whileStopped
     * replaces it.
     */
    var backend: BackendStandIn = BackendStandIn.start(
        BackendStandIn.readDefaultConfig().apply {
            // The classname is RecordingNetwork's runtime class name, which exists in the test
            // build, so its initialize runs and records the params {"key": "value"}.
            getAsJsonObject("init").getAsJsonArray("partners").add(
                JsonParser.parseString(
                    """{"id": "9", "name": "recording", "classname": "${RecordingNetwork::class.java.name}",
                       "mode": "mediation", "params": {"key": "value"}, "init_timeout": 5000, "early_init": false}"""
                )
            )
            // No class of this name is built, which gives the InstanceError.InvalidClassname
            // failure that InitializerTest expects for "missing".
            getAsJsonObject("init").getAsJsonArray("partners").add(
                JsonParser.parseString(
                    """{"id": "10", "name": "missing", "classname": "com.example.NotBuiltNetwork",
                       "mode": "mediation", "params": {}, "init_timeout": 5000, "early_init": false}"""
                )
            )
            getAsJsonObject("placements").apply {
                // All four interstitial placements get a single Prebid instance, id 1 at ecpm 2,
                // whose markup can fill.
                for (placementId in listOf("test-interstitial", "test-facade-interstitial", "test-paced", "test-history")) {
                    add(placementId, placement("interstitial", prebid("1", 2f, "<p>ad</p>")))
                }
                // This must come after the loop that adds test-paced, because getAsJsonObject
                // gives null for a member that is not there yet.
                getAsJsonObject("test-paced").addProperty("pacing", 60_000)
                add("test-facade-rewarded", placement("rewarded", prebid("2", 2f, "<p>video</p>")))
                add("test-facade-banner", placement("banner", prebid("7", 2f, "<p>banner</p>")))
                add("test-adaptive-banner", placement("banner", prebid("9", 2f, "<p>banner</p>")))
                // auto_refresh goes on the placement object, not on its instance, so only
                // test-banner carries it.
                add("test-banner", placement("banner", prebid("8", 2f, "<p>banner</p>")).apply { addProperty("auto_refresh", 1000) })
                // The main instance of test-fast-first (id 10, ecpm 3) uses HeldNetwork, so its
                // load waits in HeldNetwork.loading. The fast_impression_instances entry (id 11,
                // ecpm 2) has Prebid markup that can fill in the meantime.
                add(
                    "test-fast-first",
                    placement("interstitial", prebid("10", 3f, "<p>ad</p>").apply { addProperty("classname", HeldNetwork::class.java.name) })
                        .apply { add("fast_impression_instances", com.google.gson.JsonArray().apply { add(prebid("11", 2f, "<p>ad</p>")) }) },
                )
                // Instances are listed by falling ecpm 5, 4, 3, 2. Instance 3 names a class that
                // is not built, and instance 4's markup begins with "unknown", so it is not
                // filled. That leaves instance 5, at ecpm 3, as the first one that can fill.
                add(
                    "test-waterfall",
                    placement(
                        "interstitial",
                        prebid("3", 5f, "<p>ad</p>").apply { addProperty("classname", "com.example.NotBuiltNetwork") },
                        prebid("4", 4f, "unknown: no fill"),
                        prebid("5", 3f, "<p>ad</p>"),
                        prebid("6", 2f, "<p>ad</p>"),
                    ),
                )
            }
        }
    ).also {
        // Sets HostSupplier's hosts to this back end's URLs as soon as it starts, before any test
        // can start the SDK.
        HostSupplier.host = it.url()
        HostSupplier.loggerHost = it.loggerUrl()
    }
        private set

    /**
     * Runs block with the back end stopped. The finally block restarts it even if block throws,
     * and backend then refers to the restarted one.
     */
    fun <T> whileStopped(block: () -> T): T {
        backend.stop()
        try {
            return block()
        } finally {
            backend = backend.restart()
        }
    }

    /**
     * An app's build merges in androidx-startup's provider, which starts the process lifecycle (the
     * app in the foreground or not) that banners follow; Robolectric starts no such provider.
     */
    fun activity(): Activity {
        // The lifecycle is started only while it is still INITIALIZED, so a second call does not
        // start it again. The method is invoked by its internal JVM name with a null receiver, as
        // a static method.
        if (ProcessLifecycleOwner.get().lifecycle.currentState == Lifecycle.State.INITIALIZED) {
            ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java)
                .invoke(null, RuntimeEnvironment.getApplication())
        }
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * The ad markup is inserted into the JSON text as it is, so it must contain no double quotes.
     */
    private fun prebid(id: String, ecpm: Float, adMarkup: String) = JsonParser.parseString(
        """{"id": "$id", "name": "prebid_mobile", "classname": "${XMediatorPrebidMobileMediationNetwork::class.java.name}",
           "ecpm": $ecpm, "params": {"custom_targeting": {"bid_adm": "$adMarkup"}}}"""
    ).asJsonObject

    /**
     * The instances keep the order of the arguments, which is the order the waterfall placements
     * rely on.
     */
    private fun placement(adType: String, vararg instances: JsonObject) = JsonObject().apply {
        addProperty("ad_type", adType)
        add("instances", com.google.gson.JsonArray().apply { instances.forEach { add(it) } })
    }

    /**
     * Prebid Mobile shows a full-screen ad in an activity it starts: start it as the system would.
     */
    fun showFullscreenAd() {
        // nextStartedActivity removes the intent it returns, so each call waits for a new start.
        val intent = await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        Robolectric.buildActivity(PrebidMobileRenderActivity::class.java, intent).setup()
    }

    /**
     * The notifications the stand-in received for a placement, by event, once `event` is among them.
     */
    fun notifications(placementId: String, event: String): List<String> = await {
        // The event of a notification is the last segment of its path, so a path ending in
        // /impression gives "impression". takeIf gives null until event appears, which keeps await
        // polling.
        backend.notifications().filter { it.json()["placement_id"].asString == placementId }.map { it.path.substringAfterLast('/') }
            .takeIf { event in it }
    }

    /**
     * Runs the main thread, where the SDK's callbacks come, until `value` gives something.
     */
    fun <T : Any> await(value: () -> T?): T {
        // The deadline is 60 s of wall-clock time. Each round runs every task queued on the paused
        // main looper, checks value, then sleeps 20 ms so background threads can move on.
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        error("No callback within 60 s")
    }

    /**
     * A start of its own, as the SDK's own initializer makes it (a new init request each time),
     * with its partners' results, once they are all in.
     */
    fun start(initializer: Initializer = Initializer(), appKey: String = "test-app-key"): Pair<InitResult, MediationResult?> {
        var initResult: InitResult? = null
        var mediationResult: MediationResult? = null
        // Both callbacks write locals captured by the lambdas, and they are read only after await
        // has run the main looper.
        initializer.initialize(activity(), appKey, InitSettings(), { initResult = it }, { mediationResult = it })
        val result = await { initResult }
        // For an error result the mediation result is not awaited, and null is returned in its
        // place.
        return result to (if (result is InitResult.Success) await { mediationResult } else null)
    }
}

/**
 * A network class the back end can name: it starts at once and keeps the params it got.
 */
class RecordingNetwork : MediationNetwork {
    /**
     * Records the params before reporting success, so a test can read them once the start has
     * finished.
     */
    override suspend fun initialize(params: Map<String, Any>, applicationContext: Context, activity: WeakReference<Activity>) =
        Either.Success<AdapterLoadError, Unit>(Unit).also { lastParams = params }

    override suspend fun isInitialized(params: Map<String, Any>, applicationContext: Context) = Either.Success<AdapterLoadError, Boolean>(true)

    /**
     * Every adapter factory returns InvalidConfiguration, so this network never serves an ad.
     */
    override suspend fun createInterstitialAdapter(params: Map<String, Any>, application: Application, activityWeakReference: WeakReference<Activity>) =
        Either.Error<AdapterLoadError, Nothing>(AdapterLoadError.InvalidConfiguration)

    override suspend fun createRewardedAdapter(params: Map<String, Any>, application: Application, activityWeakReference: WeakReference<Activity>) =
        Either.Error<AdapterLoadError, Nothing>(AdapterLoadError.InvalidConfiguration)

    override suspend fun createBannerAdapter(
        bannerSize: com.drabenex.xmediator.core.domain.banner.BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity>,
    ) = Either.Error<AdapterLoadError, Nothing>(AdapterLoadError.InvalidConfiguration)

    companion object {
        // Volatile, so a value written on the thread that runs initialize is seen by the test
        // thread that reads it.
        @Volatile
        var lastParams: Map<String, Any>? = null
    }
}

/**
 * A network class whose interstitials load only when a test tells them: each waits in `loading`.
 * It starts at once and keeps no params.
 */
class HeldNetwork : MediationNetwork by RecordingNetwork() {
    /**
     * initialize is overridden so that a start does not overwrite RecordingNetwork.lastParams. The
     * other members go to the RecordingNetwork delegate, so isInitialized is true, and rewarded
     * and banner adapters fail.
     */
    override suspend fun initialize(params: Map<String, Any>, applicationContext: Context, activity: WeakReference<Activity>) =
        Either.Success<AdapterLoadError, Unit>(Unit)

    override suspend fun createInterstitialAdapter(params: Map<String, Any>, application: Application, activityWeakReference: WeakReference<Activity>) =
        Either.Success<AdapterLoadError, InterstitialAdapter>(object : InterstitialAdapter() {
            // onLoad only records the adapter and gives no load result, so a test must finish the
            // load through the list.
            override fun onLoad() { loading += this }
            override fun isReady() = true
            override fun onShowed(activity: Activity) = Unit
            override fun onDestroy() = Unit
        })

    companion object {
        // Synchronized because adapters may be added off the test thread. Nothing here removes
        // entries, so the list grows over the run.
        val loading: MutableList<InterstitialAdapter> = Collections.synchronizedList(mutableListOf())
    }
}

/**
 * A listener of the core's ads that adds to `events`, in order, the load result or error, the show
 * error, or the name of each other event.
 */
class AdEvents(private val events: MutableList<Any>) : Interstitial.Listener, Rewarded.Listener, AppOpen.Listener {
    /**
     * One list receives the events of every ad type that uses this listener, so a test can check
     * their order, for example "showed" before "dismissed".
     */
    override fun onLoaded(loadResult: LoadResult) { events += loadResult }
    override fun onFailedToLoad(loadError: LoadError, loadResult: LoadResult?) { events += loadError }
    override fun onShowed() { events += "showed" }
    override fun onImpression(impressionData: ImpressionData) { events += "impression" }
    override fun onClicked() { events += "clicked" }
    override fun onFailedToShow(showError: ShowError) { events += showError }
    override fun onDismissed() { events += "dismissed" }
    override fun onEarnedReward() { events += "reward" }
}
