package com.weldedor.android.xmediator.core.internal

import android.content.Context
import com.drabenex.xmediator.core.domain.plugin.InitializablePlugin
import com.drabenex.xmediator.core.domain.plugin.PluginInitConfig
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Base class for plugin initializers that centralises plugin class loading,
 * [InitializablePlugin.initialize] calls with timeout support, and retry logic.
 *
 * @param scope the [CoroutineScope] used to launch retry jobs.
 */
internal abstract class PluginInitializer(
    protected val scope: CoroutineScope,
) {
    /**
     * Creates and initializes a plugin, with timeout and retry logic.
     *
     * On failure the plugin is retried up to [PluginDescriptor.config] `max_retries`
     * (default 3) times.  Retries are launched in [scope], outside the timeout block.
     */
    @Suppress("InjectDispatcher")
    suspend fun initializePlugin(
        context: Context,
        pluginDescriptor: PluginDescriptor,
        initTimeout: Long,
        appliedRegulations: Set<String>,
    ) {
        // A blank name is skipped before reflection, so no class lookup is attempted and
        // onInitSkipped fires instead of a retry.
        if (pluginDescriptor.className.isBlank()) {
            XMediatorLogger.warning(Category.plugins) { emptyClassNameMessage() }
            onInitSkipped()
            return
        }

        val pluginClass =
            try {
                // The class needs a no-argument constructor. Any Exception here (missing class or
                // constructor, or a throwing constructor) skips the plugin without retries, but
                // Errors such as NoClassDefFoundError are not caught.
                val clazz = Class.forName(pluginDescriptor.className)
                @Suppress("UNCHECKED_CAST")
                val instance = (clazz as Class<Any>).getDeclaredConstructor().newInstance()
                XMediatorLogger.debug(Category.plugins) { adapterFoundMessage(pluginDescriptor) }
                instance
            } catch (e: Exception) {
                XMediatorLogger.info(Category.plugins) { adapterNotFoundMessage(pluginDescriptor, e) }
                onInitSkipped()
                return
            }

        @Suppress("TooGenericExceptionCaught")
        val initResult =
            initializeWithTimeout(
                pluginClass,
                context,
                pluginDescriptor.config,
                initTimeout,
                appliedRegulations,
            )

        if (initResult.isSuccess) {
            onPluginInitialized(pluginClass)
        } else {
            XMediatorLogger.info(Category.plugins) { initFailedMessage(pluginDescriptor, initResult) }
            // Any Number is accepted and truncated, so 2.7 gives 2. A missing or non-numeric value
            // gives 3, and zero or a negative value means no retries.
            val pluginMaxRetries = (pluginDescriptor.config["max_retries"] as? Number)?.toInt() ?: 3
            @Suppress("OPT_IN_USAGE")
            scope.launch {
                repeat(pluginMaxRetries) {
                    // Each retry waits initTimeout first. With max_retries 3 and 2000 ms, the last
                    // attempt starts at least 6 s after the first failure. A non-positive
                    // initTimeout means no wait, though each attempt still gets the 5000 ms
                    // default.
                    delay(initTimeout)
                    val retryResult =
                        initializeWithTimeout(
                            pluginClass,
                            context,
                            pluginDescriptor.config,
                            initTimeout,
                            appliedRegulations,
                        )
                    // onPluginInitialized fires at most once. If every retry fails, no further
                    // callback runs, not even onInitSkipped.
                    if (retryResult.isSuccess) {
                        onPluginInitialized(pluginClass)
                        return@launch
                    }
                }
            }
        }
    }

    protected abstract fun onInitSkipped()

    protected abstract fun onPluginInitialized(plugin: Any)

    /**
     * Calls [InitializablePlugin.initialize] (if the plugin implements it) within the given
     * timeout. Plugins that do not implement [InitializablePlugin] yield a successful result.
     */
    private suspend fun initializeWithTimeout(
        plugin: Any,
        context: Context,
        config: Map<String, Any>,
        timeoutMs: Long,
        appliedRegulations: Set<String>,
    ): Result<Any> {
        if (plugin !is InitializablePlugin) {
            XMediatorLogger.warning(Category.plugins) { notInitializableMessage(plugin) }
            // Non-initializable plugins are treated as "initialized" so the success callback fires.
            return Result.success("")
        }
        // A zero or negative timeout falls back to DEFAULT_INIT_TIMEOUT_MS.
        val effectiveTimeout =
            if (timeoutMs > 0) {
                timeoutMs
            } else {
                XMediatorLogger.warning(Category.plugins) { invalidTimeoutMessage(timeoutMs) }
                DEFAULT_INIT_TIMEOUT_MS
            }
        val pluginConfig =
            PluginInitConfig(
                buildPluginConfig(config),
                appliedRegulations,
            )
        @Suppress("TooGenericExceptionCaught")
        return try {
            // On expiry withTimeout throws TimeoutCancellationException, which the catch below
            // turns into a failed Result. A failed Result returned by the plugin passes through
            // unchanged.
            withTimeout(effectiveTimeout.toDuration(DurationUnit.MILLISECONDS)) {
                plugin.initialize(context, pluginConfig)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Builds the config map passed to [InitializablePlugin.initialize] from the plugin descriptor.
     *
     * Subclasses resolve or inject additional config entries for specific plugins here.
     */
    protected abstract fun buildPluginConfig(baseConfig: Map<String, Any>): Map<String, Any>

    private companion object {
        const val DEFAULT_INIT_TIMEOUT_MS = 5_000L

        fun emptyClassNameMessage() = "Plugin className is empty, skipping initialization"

        fun adapterFoundMessage(pluginDescriptor: PluginDescriptor) = "Plugin adapter found: ${pluginDescriptor.className}"

        fun adapterNotFoundMessage(
            pluginDescriptor: PluginDescriptor,
            e: Exception,
        ) = "Plugin adapter not found: ${pluginDescriptor.className} (${e.message})"

        fun initFailedMessage(
            pluginDescriptor: PluginDescriptor,
            initResult: Result<Any>,
        ) = "Plugin initialization failed: ${pluginDescriptor.className} (${initResult.exceptionOrNull()?.message})"

        fun notInitializableMessage(plugin: Any) = "Plugin class ${plugin::class.java.name} does not implement InitializablePlugin"

        fun invalidTimeoutMessage(timeoutMs: Long) = "Invalid initTimeout: $timeoutMs, using default"
    }
}
