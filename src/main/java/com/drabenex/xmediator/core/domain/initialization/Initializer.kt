/*
 * Starts the mediation SDK and decides, on each call, how much of the start-up to run. Every
 * initialize call first swaps in a fresh remote logging appender. It then asks the shared
 * InitializationState whether to reject a different app key, replay a stored result, rerun only
 * the network step, or run the full first setup. The full setup loads toggles and the DI graph on
 * the calling thread. Then, on an IO coroutine, it sets up local logs, logger metadata, device
 * properties, strict mode and finally the mediation networks, whose results are stored in state
 * before they reach the caller.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.CustomKey
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.core.api.entities.InitResult
import com.drabenex.xmediator.core.api.entities.InitSettings
import com.drabenex.xmediator.core.api.entities.MediationResult
import com.drabenex.xmediator.core.di.DIComponent
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.logger.RemoteLoggingAppenderWrapper
import com.drabenex.xmediator.core.domain.logger.SharedPreferencesLoggerRepository
import com.drabenex.xmediator.core.domain.strictmode.StrictModeService
import com.drabenex.xmediator.core.infrastructure.api.interceptors.ResponseErrorLoggerInterceptor
import com.drabenex.xmediator.core.infrastructure.api.networking.OkHttpClientSupplier
import com.drabenex.xmediator.core.utils.AdvertisingIdRetriever
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Metadata
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.logging.appenders.LocalLoggingAppender
import com.drabenex.xmediator.healthcheck.HealthTracker
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

/**
 * All flags, stored results and the current appender live on the instance, so only calls made on
 * the same Initializer see each other's progress.
 */
class Initializer {
    private val initializationState = InitializationState()
    /**
     * Null until the first initialize call; it is kept so the next call can detach it from
     * XMediatorLogger before attaching a new one.
     */
    private var remoteLoggerWrapper: RemoteLoggingAppenderWrapper? = null

    private fun buildLoggerWrapper(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String
    ): RemoteLoggingAppenderWrapper {
        val applicationContext = activity.applicationContext
        val userId = initSettings.getUserId()
        // The repository is keyed by the user id, which is null for child-directed apps, and by
        // the app key, so a change in either gets its own repository.
        return RemoteLoggingAppenderWrapper(SharedPreferencesLoggerRepository(applicationContext, userId, appKey))
    }

    /**
     * Only STARTED and RESUMED count as foreground; INITIALIZED, CREATED and DESTROYED all report
     * "background".
     */
    internal fun getAppVisibility(): String =
        when (ProcessLifecycleOwner.get().lifecycle.currentState) {
            Lifecycle.State.STARTED,
            Lifecycle.State.RESUMED -> "foreground"

            else -> "background"
        }

    private fun getDeviceCountry(context: Context): String {
        // Below API N the single deprecated locale is read; from N on, the first entry of the
        // locale list is read.
        val country: String? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            context.resources.configuration?.locale?.country
        } else {
            context.resources.configuration?.locales?.get(0)?.country
        }
        // A missing configuration, locale or country yields "", so the metadata always gets a
        // non-null country.
        if (country == null) return ""
        return country
    }

    /**
     * Builds a new client from the supplied one, so the original is left unchanged. It adds the
     * error-logging interceptor and a cookie jar backed by a new in-memory CookieManager that
     * accepts all cookies; every call creates its own cookie store.
     */
    private fun getOkHttpClient(okHttpClient: OkHttpClient): OkHttpClient =
        okHttpClient.newBuilder()
            .addInterceptor(ResponseErrorLoggerInterceptor()).run {
                val cookieManager = CookieManager()
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
                cookieJar(JavaNetCookieJar(cookieManager)).build()
            }

    private fun InitSettings.getUserId(): String? {
        // No user id is reported for child-directed apps
        if (consentInformation?.isChildDirected == true) return null
        // Also null when userProperties is absent; setLoggerMetadata then falls back to the xIfa
        // provider.
        return userProperties?.userId
    }

    private suspend fun initLocalLogs() {
        DIComponent.localLogsService.init()
    }

    private fun initialSetup(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        // A local appender is added on each run of initialSetup, but the initialSetup flag limits
        // that to one run per instance.
        if (initSettings.verbose) {
            XMediatorLogger.addLoggingAppender(LocalLoggingAppender())
        }

        // The last init response's toggles decide the steps below that are gated on them.
        XMediatorToggles.load(activity.application)
        // Runs before the coroutine because the steps inside it read DIComponent.localLogsService,
        // appVersion and xIfaProvider.
        DIComponent.initialize(
            activity.application,
            appKey,
            initSettings.clientVersion,
            getOkHttpClient(OkHttpClientSupplier.okHttpClient.invoke())
        )

        // The scope is not bound to any lifecycle, and initialize returns before any of these
        // steps run. The steps run in order, so metadata and device properties are in place before
        // the network step reports results.
        CoroutineScope(Dispatchers.IO).launch {
            initLocalLogs()
            XMediatorLogger.info(Category.init) { "Running XMediator 1.31.0 | AppKey: $appKey | AppVersion: ${DIComponent.appVersion} | Client version: ${initSettings.clientVersion}" }
            XMediatorLogger.debug(Category.init) { "App is in ${getAppVisibility()}" }
            setLoggerMetadata(activity.applicationContext, initSettings.getUserId())
            initializeDeviceProperties(activity)
            initializeStrictModeService()
            initializeMediationNetworks(activity, initSettings, initCallback, mediationCallback)
        }
    }

    internal suspend fun initializeAdvertisingId(activity: Activity) {
        val retriever = AdvertisingIdRetriever()
        // The cast assumes the application context is an Application. The retrieved id is stored
        // as a LOW info-level custom device property.
        val advertisingId = retriever.retrieveAdvertisingId(context = activity.applicationContext as Application)
        DeviceProperties.addCustomProperty(
            key(CustomKey.ADS_IFA) to advertisingId,
            infoLevel = InfoLevel.LOW
        )
    }

    private suspend fun initializeDeviceProperties(activity: Activity) =
        coroutineScope {
            if (XMediatorToggles.devicePropertiesEnabled) {
                DeviceProperties.initialize(
                    activity.applicationContext as Application,
                    DeviceProperties.allProviders
                )
                launch {
                    initializeAdvertisingId(activity)
                }
            }
            if (XMediatorToggles.healthTrackingEnabled) {
                HealthTracker.logger = { XMediatorLogger.error { "(HealthTracker) $it" } }
                HealthTracker.initialize(activity.applicationContext as Application)
            }
        }

    private fun initializeMediationNetworks(
        activity: Activity,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        // Each callback records its result in state before forwarding it. A later initialize call
        // can then replay the success result or the mediation result without contacting the
        // networks again.
        DIComponent.createInitialize(activity, initSettings.test, initSettings.verbose).invoke(
            initSettings,
            { initResult ->
                initializationState.updateInitResult(initResult)
                initCallback.invoke(initResult)
            },
            { mediationResult ->
                initializationState.updateMediationResult(mediationResult)
                mediationCallback.invoke(mediationResult)
            }
        )
    }

    private fun initializeStrictModeService() {
        if (XMediatorToggles.detectStrictModeViolationsEnabled) {
            StrictModeService().initialize()
        }
    }

    internal fun notifyMediationIfNeeded(mediationCallback: (MediationResult) -> Unit) {
        // Does nothing if no mediation result has arrived yet. Otherwise it replays the most
        // recently stored one.
        initializationState.executeIfMediationResult { mediationCallback.invoke(it) }
    }

    private fun retryXMediatorInit(
        activity: Activity,
        initSettings: InitSettings,
        appKey: String,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        XMediatorLogger.info(Category.init) { "Retrying Init XMediator 1.31.0 | AppKey: $appKey | AppVersion: ${DIComponent.appVersion} | Client version: ${initSettings.clientVersion}" }
        // Reruns only the network step. Toggles, DI, local logs and metadata were already set up
        // by the first initialSetup.
        CoroutineScope(Dispatchers.IO).launch {
            initializeMediationNetworks(activity, initSettings, initCallback, mediationCallback)
        }
    }

    private suspend fun setLoggerMetadata(context: Context, userID: String?) =
        XMediatorLogger.setMetadata(
            Metadata(
                deviceCountry = getDeviceCountry(context),
                userID = userID ?: DIComponent.xIfaProvider.provide()
            ))

    /**
     * Returns null and does nothing before the first initialize call has created a wrapper.
     */
    private fun setupLogger() = remoteLoggerWrapper?.update()

    fun initialize(
        activity: Activity,
        appKey: String,
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {

        // A new wrapper is built on every initialize call, keyed by this call's user id and app
        // key; it takes the place of the previous call's wrapper.
        remoteLoggerWrapper?.let { XMediatorLogger.removeLoggingAppender(it) }
        // The order matters: detach the old appender, build and attach the new one, then update
        // it.
        remoteLoggerWrapper = buildLoggerWrapper(activity, initSettings, appKey)
        XMediatorLogger.addLoggingAppender(remoteLoggerWrapper!!)
        setupLogger()
        // The wrapper is updated again once init finishes, so the remote logger also reflects
        // state changed by the init response.
        val decoratedInitCallback: (InitResult) -> Unit = {
            setupLogger()
            initCallback(it)
        }

        when {
            // Rejects only when a key is recorded and differs. For example, initialize("A")
            // followed by initialize("B") gives ReInit to B while A is pending or has succeeded.
            // ReInit bypasses updateInitResult here, so A's key and flags stay as they were.
            initializationState.initializedWithDifferentKey(appKey) -> {
                XMediatorLogger.warning(Category.init) { "Mediation reinitialization failure, with key $appKey" }
                decoratedInitCallback.invoke(InitResult.Error.ReInit)
            }
            else -> {
                initializationState.apply {
                    updateAppKey(appKey)
                    when {
                        // The flag returns its previous value, so true means an earlier call
                        // already started. If a success is stored, it is replayed along with any
                        // mediation result. If not, only a warning is logged and this caller's
                        // callbacks never fire.
                        getAndSetIsInitialized() -> {
                            executeForPreviousInitialization(
                                {
                                    XMediatorLogger.debug(Category.init) { "Mediation already initialized" }
                                    decoratedInitCallback.invoke(it)
                                    notifyMediationIfNeeded(mediationCallback)
                                },
                                {
                                    XMediatorLogger.warning(Category.init) { "Mediation initialization already in progress" }
                                }
                            )
                        }
                        // Reached after an error cleared the initialized flag. The first setup has
                        // already run, so only the network step is retried. The very first call
                        // gets false here and falls through to the full setup.
                        getAndSetInitialSetup() -> {
                            retryXMediatorInit(
                                activity,
                                initSettings,
                                appKey,
                                decoratedInitCallback,
                                mediationCallback
                            )
                        }
                        else -> {
                            initialSetup(
                                activity,
                                initSettings,
                                appKey,
                                decoratedInitCallback,
                                mediationCallback
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The two flags are atomic, but the key and results are plain fields written from the IO
     * coroutine and read from initialize.
     */
    private class InitializationState {
        private val initialized = AtomicBoolean(false)
        private val initialSetup = AtomicBoolean(false)
        private var mediationResult: MediationResult? = null
        private var initializingAppKey: String? = null
        private var success: InitResult.Success? = null

        fun executeForPreviousInitialization(
            onResultPresent: (InitResult.Success) -> Unit,
            onResultAbsent: () -> Unit,
        ) {
            // onResultAbsent runs only when no success has been stored yet.
            success?.let(onResultPresent) ?: onResultAbsent()
        }

        fun executeIfMediationResult(block: (MediationResult) -> Unit) {
            mediationResult?.let { block(it) }
        }

        fun getAndSetInitialSetup() = initialSetup.getAndSet(true)

        fun getAndSetIsInitialized() = initialized.getAndSet(true)

        fun initializedWithDifferentKey(appKey: String) =
            (initializingAppKey != null) && (appKey != initializingAppKey)

        fun updateAppKey(appKey: String) {
            initializingAppKey = appKey
        }

        /**
         * Any error clears the key and the initialized flag, so the next call may use any key and
         * takes the retry path. A success is stored and is never cleared, even if a later retry
         * fails.
         */
        fun updateInitResult(initResult: InitResult) {
            when (initResult) {
                InitResult.Error.RequestFailed,
                InitResult.Error.AppDisabled,
                InitResult.Error.ReInit -> {
                    initializingAppKey = null
                    initialized.set(false)
                }
                is InitResult.Success -> success = initResult
            }
        }

        fun updateMediationResult(mediationResult: MediationResult) {
            // Each new mediation result overwrites the previous one, so a replay delivers only the
            // latest.
            this.mediationResult = mediationResult
        }
    }
}
