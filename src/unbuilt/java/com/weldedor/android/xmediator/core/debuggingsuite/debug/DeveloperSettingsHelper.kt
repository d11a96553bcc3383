/*
 * Keeps developer and test settings for the debugging suite in memory and mirrors them to a
 * Preferences DataStore. It also opens the debugging tools of mediation adapters by finding their
 * classes and static methods by name at runtime. Nothing is persisted until setDataStore supplies
 * a store: each persisting edit goes through dataStore?.edit and is skipped while the store is
 * null, even though the in-memory value still changes. The init functions read the first DataStore
 * snapshot into the in-memory fields, and each setter writes to a new IO coroutine without waiting
 * for it. Every debugger launcher catches any exception, logs it as a warning, and never rethrows.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.debug

import android.app.Activity
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.DebuggingSuite
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Centralizes access to developer settings stored in DataStore and provides helpers
 * for opening various mediation debuggers.
 */
object DeveloperSettingsHelper {
    /**
     * All test load parameter keys below hold strings, including numeric values;
     * saveTestLoadParams converts them with toString() and initTestMode copies them back
     * unchanged.
     */
    private val fakeCountryCodeKey = stringPreferencesKey("x3m_fake_country_code")
    /**
     * Stored as an Int (ENABLED_OVERRIDE_TEST_MODE or DISABLED_OVERRIDE_TEST_MODE); a missing key
     * means no override.
     */
    internal val X3M_OVERRIDE_TEST_MODE_KEY = intPreferencesKey("x3m_override_test_mode")
    private val testModeEnabledKey = booleanPreferencesKey("x3m_test_mode_enabled")
    private val loadTimeKey = stringPreferencesKey("x3m_test_load_time")
    private val openTimeKey = stringPreferencesKey("x3m_test_open_time")
    private val impressionTimeKey = stringPreferencesKey("x3m_test_impression_time")
    private val clickTimeKey = stringPreferencesKey("x3m_test_click_time")
    private val closeTimeKey = stringPreferencesKey("x3m_test_close_time")
    private val rewardTimeKey = stringPreferencesKey("x3m_test_reward_time")
    private val exceptionTimeKey = stringPreferencesKey("x3m_test_exception_time")
    private val loadErrorCodeKey = stringPreferencesKey("x3m_test_load_error_code")
    private val loadErrorNameKey = stringPreferencesKey("x3m_test_load_error_name")
    private val presentErrorCodeKey = stringPreferencesKey("x3m_test_present_error_code")
    private val presentErrorNameKey = stringPreferencesKey("x3m_test_present_error_name")
    /**
     * Holds developMode as the string "true" or "false"; saveTestLoadParams always writes it.
     */
    private val developModeKey = stringPreferencesKey("x3m_test_develop_mode_v2")
    private val presentErrorAdFormatKey = stringPreferencesKey("x3m_test_present_error_ad_format")

    /**
     * Stays null until setDataStore is called. While it is null, setters change only memory and
     * initFakeCountryCodeSuspend reads nothing.
     */
    private var dataStore: DataStore<Preferences>? = null
    /**
     * Null means no fake country code. Direct assignment from outside changes memory only and is
     * not persisted.
     */
    var customCountryCode: String? = null

    /**
     * Three states taken from the Int key: true, false, or null for no override.
     */
    var overrideTestMode: Boolean? = null
        private set

    @Volatile
    var testModeEnabled: Boolean = false
        private set

    /**
     * Test load parameters currently in effect.
     */
    private val testLoadParams = ConcurrentHashMap<String, String>()

    /**
     * Stores the reference first, because initFakeCountryCodeSuspend reads it through the field.
     * Until that coroutine finishes, customCountryCode keeps its earlier value.
     */
    fun setDataStore(dataStore: DataStore<Preferences>) {
        this.dataStore = dataStore
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            initFakeCountryCodeSuspend()
        }
    }

    /**
     * Only the first emitted snapshot is read, so later changes to the store are not observed. A
     * missing key sets customCountryCode to null and overwrites any value held in memory.
     */
    private suspend fun initFakeCountryCodeSuspend() {
        dataStore?.let { store ->
            val prefs = store.data.first()
            customCountryCode = prefs[fakeCountryCodeKey]
        }
    }

    /**
     * Uses the store passed in and does not save it in dataStore, so it works even before
     * setDataStore.
     */
    internal suspend fun initOverrideTestMode(dataStore: DataStore<Preferences>) {
        val prefs = dataStore.data.first()
        // 1 maps to true and 0 to false; any other stored Int, such as 2, or a missing key maps to
        // null.
        overrideTestMode = when (prefs[X3M_OVERRIDE_TEST_MODE_KEY]) {
            ENABLED_OVERRIDE_TEST_MODE -> true
            DISABLED_OVERRIDE_TEST_MODE -> false
            else -> null
        }
    }

    /**
     * Initializes test mode configuration and saved test load params from DataStore.
     */
    internal suspend fun initTestMode(dataStore: DataStore<Preferences>) {
        val prefs = dataStore.data.first()
        // A missing key means test mode is off.
        testModeEnabled = prefs[testModeEnabledKey] ?: false
        XMediatorLogger.debug(Category.DebuggingSuite) {
            "Test mode initialized: $testModeEnabled"
        }
        
        // Restore saved test load params
        testLoadParams.clear()
        // The map keys match those written by saveTestLoadParams, so getTestLoadParams returns the
        // same names whether the values came from memory or from disk. A missing preference leaves
        // its entry out.
        prefs[loadTimeKey]?.let { testLoadParams["load_time"] = it }
        prefs[openTimeKey]?.let { testLoadParams["open_time"] = it }
        prefs[impressionTimeKey]?.let { testLoadParams["impression_time"] = it }
        prefs[clickTimeKey]?.let { testLoadParams["click_time"] = it }
        prefs[closeTimeKey]?.let { testLoadParams["close_time"] = it }
        prefs[rewardTimeKey]?.let { testLoadParams["reward_time"] = it }
        prefs[exceptionTimeKey]?.let { testLoadParams["exception_time"] = it }
        prefs[loadErrorCodeKey]?.let { testLoadParams["load_error_code"] = it }
        prefs[loadErrorNameKey]?.let { testLoadParams["load_error_name"] = it }
        prefs[presentErrorCodeKey]?.let { testLoadParams["present_error_code"] = it }
        prefs[presentErrorNameKey]?.let { testLoadParams["present_error_name"] = it }
        // Unlike saveTestLoadParams, develop_mode is restored only if it was stored, so the map
        // can be empty after a clear.
        prefs[developModeKey]?.let { testLoadParams["develop_mode"] = it }
        prefs[presentErrorAdFormatKey]?.let { testLoadParams["present_error_ad_format"] = it }

        
        XMediatorLogger.debug(Category.DebuggingSuite) {
            "Test mode params initialized: ${testLoadParams.size} params"
        }
    }

    /**
     * customCountryCode is assigned inside the coroutine, so reading it right after this call can
     * still return the old value.
     */
    fun setFakeCountryCode(countryCode: String?) {
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            setFakeCountryCodeSuspend(countryCode)
        }
    }

    private suspend fun setFakeCountryCodeSuspend(countryCode: String?) {
        // Trims before testing, so " us " becomes "us", while "" or "   " becomes null and the
        // stored key is removed.
        val normalized = countryCode?.trim()
        customCountryCode = if (normalized.isNullOrEmpty()) null else normalized

        dataStore?.edit { prefs ->
            if (normalized.isNullOrEmpty()) {
                prefs.remove(fakeCountryCodeKey)
            } else {
                prefs[fakeCountryCodeKey] = normalized
            }
        }
    }

    // ========== Test Mode Configuration Functions ==========

    /**
     * Sets whether the SDK should operate in test mode.
     *
     * @param enabled Whether test mode should be enabled
     */
    fun setTestModeEnabled(enabled: Boolean) {
        // Memory is updated on the caller thread before persistence, so readers see the new value
        // at once, even when no DataStore is set.
        testModeEnabled = enabled
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            setTestModeEnabledSuspend(enabled)
        }
    }

    private suspend fun setTestModeEnabledSuspend(enabled: Boolean) {
        dataStore?.edit { prefs ->
            prefs[testModeEnabledKey] = enabled
        }
    }

    /**
     * Unlike setTestModeEnabled, overrideTestMode changes only when the coroutine runs, not when
     * this call returns.
     */
    internal fun setOverrideTestMode(enabled: Boolean?) {
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            setOverrideTestModeSuspend(enabled)
        }
    }

    private suspend fun setOverrideTestModeSuspend(enabled: Boolean?) {
        overrideTestMode = enabled
        dataStore?.edit { prefs ->
            when (enabled) {
                true -> prefs[X3M_OVERRIDE_TEST_MODE_KEY] = ENABLED_OVERRIDE_TEST_MODE
                false -> prefs[X3M_OVERRIDE_TEST_MODE_KEY] = DISABLED_OVERRIDE_TEST_MODE
                // Removing the key instead of storing a value makes initOverrideTestMode read null
                // back.
                null -> prefs.remove(X3M_OVERRIDE_TEST_MODE_KEY)
            }
        }
    }

    /**
     * Replaces the test load parameters in memory and persists them to DataStore.
     */
    fun saveTestLoadParams(
        loadTime: Long?,
        openTime: Long?,
        impressionTime: Long?,
        clickTime: Long?,
        closeTime: Long?,
        rewardTime: Long?,
        exceptionTime: Long?,
        loadErrorCode: Int?,
        loadErrorName: String?,
        presentErrorCode: Int?,
        presentErrorName: String?,
        developMode: Boolean,
        presentErrorAdFormat: String?
    ) {
        XMediatorLogger.debug(Category.DebuggingSuite) { "Saving test load params" }
        // Clearing first makes this a full replace: a parameter passed as null drops its earlier
        // value instead of keeping it.
        testLoadParams.clear()
        loadTime?.let { testLoadParams["load_time"] = it.toString() }
        openTime?.let { testLoadParams["open_time"] = it.toString() }
        impressionTime?.let { testLoadParams["impression_time"] = it.toString() }
        clickTime?.let { testLoadParams["click_time"] = it.toString() }
        closeTime?.let { testLoadParams["close_time"] = it.toString() }
        rewardTime?.let { testLoadParams["reward_time"] = it.toString() }
        exceptionTime?.let { testLoadParams["exception_time"] = it.toString() }
        loadErrorCode?.let { testLoadParams["load_error_code"] = it.toString() }
        loadErrorName?.let { testLoadParams["load_error_name"] = it }
        presentErrorCode?.let { testLoadParams["present_error_code"] = it.toString() }
        presentErrorName?.let { testLoadParams["present_error_name"] = it }
        // developMode is not nullable, so develop_mode is always present after a save. With every
        // other argument null and developMode false, the map becomes {"develop_mode"="false"}.
        testLoadParams["develop_mode"] = developMode.toString()
        presentErrorAdFormat?.let { testLoadParams["present_error_ad_format"] = it }
        // A single edit first removes all thirteen parameter keys and then writes only the
        // non-null ones. This mirrors the clear-then-fill in memory, so a null argument also
        // erases the stale value on disk.
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            dataStore?.edit { prefs ->
                prefs.remove(loadTimeKey)
                prefs.remove(openTimeKey)
                prefs.remove(impressionTimeKey)
                prefs.remove(clickTimeKey)
                prefs.remove(closeTimeKey)
                prefs.remove(rewardTimeKey)
                prefs.remove(exceptionTimeKey)
                prefs.remove(loadErrorCodeKey)
                prefs.remove(loadErrorNameKey)
                prefs.remove(presentErrorCodeKey)
                prefs.remove(presentErrorNameKey)
                prefs.remove(developModeKey)
                prefs.remove(presentErrorAdFormatKey)
                loadTime?.let { prefs[loadTimeKey] = it.toString() }
                openTime?.let { prefs[openTimeKey] = it.toString() }
                impressionTime?.let { prefs[impressionTimeKey] = it.toString() }
                clickTime?.let { prefs[clickTimeKey] = it.toString() }
                closeTime?.let { prefs[closeTimeKey] = it.toString() }
                rewardTime?.let { prefs[rewardTimeKey] = it.toString() }
                exceptionTime?.let { prefs[exceptionTimeKey] = it.toString() }
                loadErrorCode?.let { prefs[loadErrorCodeKey] = it.toString() }
                loadErrorName?.let { prefs[loadErrorNameKey] = it }
                presentErrorCode?.let { prefs[presentErrorCodeKey] = it.toString() }
                presentErrorName?.let { prefs[presentErrorNameKey] = it }
                prefs[developModeKey] = developMode.toString()
                presentErrorAdFormat?.let { prefs[presentErrorAdFormatKey] = it }
                // Logged inside the edit transform, so the message appears when the edit runs, and
                // not at all when dataStore is null.
                XMediatorLogger.debug(Category.DebuggingSuite) { "Test load params persisted to DataStore" }
            }
        }
    }

    /**
     * Clears all saved test load parameters.
     */
    fun clearTestLoadParams() {
        XMediatorLogger.debug(Category.DebuggingSuite) { "Clearing test load params" }
        // Memory is emptied at once; the DataStore keys are removed later on the IO coroutine.
        testLoadParams.clear()
        kotlinx.coroutines.CoroutineScope(Dispatchers.IO).launch {
            clearTestLoadParamsSuspend()
        }
    }

    private suspend fun clearTestLoadParamsSuspend() {
        // Removes the same thirteen parameter keys that saveTestLoadParams writes; the test mode
        // flag, the override and the fake country code are left as they are.
        dataStore?.edit { prefs ->
            prefs.remove(loadTimeKey)
            prefs.remove(openTimeKey)
            prefs.remove(impressionTimeKey)
            prefs.remove(clickTimeKey)
            prefs.remove(closeTimeKey)
            prefs.remove(rewardTimeKey)
            prefs.remove(exceptionTimeKey)
            prefs.remove(loadErrorCodeKey)
            prefs.remove(loadErrorNameKey)
            prefs.remove(presentErrorCodeKey)
            prefs.remove(presentErrorNameKey)
            prefs.remove(developModeKey)
            prefs.remove(presentErrorAdFormatKey)
            XMediatorLogger.debug(Category.DebuggingSuite) { "Test load params cleared from DataStore" }
        }
    }

    /**
     * Returns a copy of the current test load parameters.
     */
    fun getTestLoadParams(): Map<String, String> = testLoadParams.toMap()

    /**
     * Calls the adapter's openAdInspector(Context, Runnable) with a null receiver, so the target
     * must be static. Any failure, whether a missing class, a missing method or an exception
     * thrown inside the call, is logged and then the fallback through MobileAds is tried.
     */
    fun openGoogleAdInspector(context: Context) {
        try {
            val helperClass = Class.forName("com.drabenex.xmediator.mediation.google_ads.utils.AdInspectorUtilsKt")
            val method = helperClass.getMethod(
                "openAdInspector", Context::class.java, Runnable::class.java
            )
            // The Runnable only logs that the inspector closed; it drives no other state.
            method.invoke(null, context, adInspectorClosedCallback())
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { googleAdInspectorError(e) }
            openGoogleAdInspectorFallback(context)
        }
    }

    /**
     * Unlike the Google inspector there is no fallback: a failure is only logged.
     */
    fun openMaxMediationDebugger(context: Context) {
        try {
            val maxDebuggerClass = Class.forName("com.drabenex.xmediator.mediation.applovin.max.MaxDebuggerUtilsKt")
            val method = maxDebuggerClass.getMethod("openMediationDebugger", Context::class.java)
            method.invoke(null, context)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { maxMediationDebuggerError(e) }
        }
    }

    fun openCreativeDebugger(context: Context) {
        try {
            // Uses the same class as openMaxMediationDebugger but calls a different static method.
            val creativeDebuggerClass = Class.forName("com.drabenex.xmediator.mediation.applovin.max.MaxDebuggerUtilsKt")
            val creativeDebuggerMethod = creativeDebuggerClass.getMethod("openCreativeDebugger", Context::class.java)
            creativeDebuggerMethod.invoke(null, context)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { maxCreativeDebuggerError(e) }
        }
    }

    fun openLevelPlayTestSuite(context: Context) {
        try {
            val testSuiteClass = Class.forName("com.drabenex.xmediator.mediation.levelplay.LevelPlayExtensionsKt")
            val method = testSuiteClass.getMethod("openIntegrationTestSuite", Context::class.java)
            method.invoke(null, context)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { levelPlayTestSuiteError(e) }
        }
    }

    /**
     * The target method is looked up with an Activity parameter, so a plain Context cannot be
     * passed.
     */
    fun openFairbidTestSuite(activity: Activity) {
        try {
            val testSuiteClass = Class.forName("com.drabenex.xmediator.mediation.fairbid.utils.TestSuiteUtilsKt")
            val method = testSuiteClass.getMethod("openTestSuite", Activity::class.java)
            method.invoke(null, activity)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { fairbidTestSuiteError(e) }
        }
    }

    fun openAppHarbrIntegrationDashboard(adSdk: String?) {
        // A null adSdk is logged and returns early, before any reflection is attempted.
        if (adSdk == null) {
            XMediatorLogger.warning(Category.DebuggingSuite) { appHarbrAdSdkNullMessage() }
            return
        }
        try {
            Class
                .forName("com.weldedor.xmediator.tools.appharbr.utils.AppHarbrUtilsKt")
                .getMethod("openIntegrationDashboard", String::class.java)
                .invoke(null, adSdk)
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { appHarbrDashboardError(e) }
        }
    }

    /**
     * The listener interface is loaded only by name, so a java.lang.reflect.Proxy implements it at
     * runtime and is passed to MobileAds.openAdInspector.
     */
    private fun openGoogleAdInspectorFallback(context: Context) {
        try {
            XMediatorLogger.debug(Category.DebuggingSuite) { openAdInspectorFallbackMessage() }
            val mobileAdsClass = Class.forName("com.google.android.gms.ads.MobileAds")
            val onAdInspectorClosedListenerClass =
                Class.forName("com.google.android.gms.ads.OnAdInspectorClosedListener")

            mobileAdsClass.getMethod(
                "openAdInspector",
                Context::class.java,
                onAdInspectorClosedListenerClass
            ).invoke(
                null,
                context,
                Proxy.newProxyInstance(
                    onAdInspectorClosedListenerClass.classLoader,
                    arrayOf(onAdInspectorClosedListenerClass)
                ) { _, method, _ ->
                    if (method.name == "onAdInspectorClosed") {
                        // Only onAdInspectorClosed triggers the closed log; every call on the
                        // proxy returns null.
                        adInspectorClosedCallback().run()
                    }
                    null
                }
            )
        } catch (e: Exception) {
            XMediatorLogger.warning(Category.DebuggingSuite) { googleAdInspectorFallbackError(e) }
        }
    }

    /**
     * Each call builds a new Runnable that only logs the close.
     */
    private fun adInspectorClosedCallback(): Runnable = Runnable { logAdInspectorClosed() }

    private fun logAdInspectorClosed(): Unit =
        XMediatorLogger.debug(Category.DebuggingSuite) { adInspectorClosedMessage() }

    /**
     * Formats the exception header and its own stack frames, one "\tat" line each.
     */
    private fun formatStackTrace(e: Exception): String {
        // Lists only the exception's own frames; causes and suppressed exceptions are not
        // included. A null message appears as "null", for example
        // "java.lang.ClassNotFoundException: null".
        val builder = StringBuilder()
        builder.append(e.javaClass.name).append(": ").append(e.message).append("\n")
        for (element in e.stackTrace) {
            builder.append("\tat ").append(element).append("\n")
        }
        return builder.toString()
    }

    // ====== Log messages ======

    private fun googleAdInspectorError(e: Exception) =
        "Couldn't open Google's AdInspector through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"
    /**
     * Each of these error builders embeds both the message and the full formatted trace in one log
     * line.
     */
    private fun maxMediationDebuggerError(e: Exception) =
        "Couldn't open Max's Mediation Debugger through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"
    private fun maxCreativeDebuggerError(e: Exception) =
        "Couldn't open Max's Creative Debugger through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"
    private fun levelPlayTestSuiteError(e: Exception) =
        "Couldn't open LevelPlay's Test Suite through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"
    private fun fairbidTestSuiteError(e: Exception) =
        "Couldn't open Fairbid Test Suite through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"
    private fun appHarbrAdSdkNullMessage() =
        "Couldn't open AppHarbr's Integration Dashboard through adapter: adSdk is null"
    private fun appHarbrDashboardError(e: Exception) =
        "Couldn't open AppHarbr's Integration Dashboard through adapter: ${e.message}, stacktrace: ${formatStackTrace(e)}"
    private fun openAdInspectorFallbackMessage() = "Attempting to open Google's AdInspector using fallback"
    private fun googleAdInspectorFallbackError(e: Exception) =
        "Couldn't open Google's AdInspector using fallback: ${e.message}, , stacktrace: ${formatStackTrace(e)}"
    private fun adInspectorClosedMessage() = "Google's AdInspector closed."

    /**
     * Written to X3M_OVERRIDE_TEST_MODE_KEY for true; 0 below is written for false, and any other
     * stored value reads back as null.
     */
    private const val ENABLED_OVERRIDE_TEST_MODE = 1
    private const val DISABLED_OVERRIDE_TEST_MODE = 0
}
