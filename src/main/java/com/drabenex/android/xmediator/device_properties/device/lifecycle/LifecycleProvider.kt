/*
 * Reports the whole process's lifecycle state from ProcessLifecycleOwner as two lowercase strings,
 * one for visibility and one for status. Both are produced on every getInfoMap call, whatever the
 * InfoLevel. No state is held, so initialize and close do nothing.
 */
package com.drabenex.android.xmediator.device_properties.device.lifecycle

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.android.xmediator.device_properties.domain.AppVisibility
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.LifecycleStatus
import com.drabenex.android.xmediator.device_properties.domain.PropertyProvider
import com.drabenex.android.xmediator.device_properties.domain.key
import java.util.Locale

/**
 * Class that provides information about application and activity lifecycles
 */
class LifecycleProvider : PropertyProvider {

    /**
     * Only RESUMED counts as foreground; a process that is started but not resumed is reported as
     * background.
     */
    private fun toAppVisibility(state: Lifecycle.State): AppVisibility = if (state.isAtLeast(Lifecycle.State.RESUMED)) {
        AppVisibility.FOREGROUND
    } else {
        AppVisibility.BACKGROUND
    }

    /**
     * Checks run from the highest state down, so STARTED maps to PAUSED, while INITIALIZED and
     * DESTROYED fall through to UNKNOWN.
     */
    private fun toLifecycleStatus(state: Lifecycle.State): LifecycleStatus = if (state.isAtLeast(Lifecycle.State.RESUMED)) {
        LifecycleStatus.RESUMED
    } else if (state.isAtLeast(Lifecycle.State.STARTED)) {
        LifecycleStatus.PAUSED
    } else if (state.isAtLeast(Lifecycle.State.CREATED)) {
        LifecycleStatus.CREATED
    } else {
        LifecycleStatus.UNKNOWN
    }

    override fun close() {}

    override fun getInfoMap(infoLevel: InfoLevel): Map<String, Any> {
        // Read fresh on each call, so the result reflects the state at that moment.
        val currentState = ProcessLifecycleOwner.get().lifecycle.currentState
        val appVisibility = toAppVisibility(currentState)
        val lifecycleStatus = toLifecycleStatus(currentState)

        // Enum names are lowercased with Locale.US, giving values such as "foreground" that don't
        // vary with locale-specific casing rules.
        return mapOf(
            Key.LIFECYCLE_APP_VISIBILITY.key() to appVisibility.name.lowercase(Locale.US),
            Key.LIFECYCLE_STATUS.key() to lifecycleStatus.name.lowercase(Locale.US),
        )
    }

    override fun initialize(application: Application) {}
}
