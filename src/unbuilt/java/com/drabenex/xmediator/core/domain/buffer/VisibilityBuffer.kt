/*
 * Each state emitted by appVisibility is handled on a main-dispatcher scope: background cancels
 * every entry's running job, and any other state restarts idle entries from their stored delay.
 */
package com.drabenex.xmediator.core.domain.buffer

import com.drabenex.xmediator.core.domain.banner.AppState
import com.drabenex.xmediator.core.domain.banner.AppVisibility
import com.drabenex.xmediator.core.domain.buffer.utils.BufferEntry
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class VisibilityBuffer(
    appVisibility: AppVisibility,
    dispatchers: CoroutineDispatchers,
    private val onStateChanged: (String) -> Unit,
) {
    /**
     * Copy-on-write, so the visibility loops iterate a snapshot and entries added concurrently
     * don't make them throw.
     */
    val buffers = CopyOnWriteArrayList<BufferEntry>()
    private val bufferScope = CoroutineScope(SupervisorJob() + dispatchers.io())

    private val visibilityScope = CoroutineScope(SupervisorJob() + dispatchers.main())

    init {
        // Pauses the buffers while the app is in background and resumes them when it comes back
        appVisibility.appState.onEach {
            if (it == AppState.Background) {
                buffers.forEach {
                    it.isForeground = false
                    it.job?.cancel()
                }
            } else {
                buffers.forEach {
                    it.isForeground = true
                    // True for a null, completed or cancelled job, so an entry whose job is still
                    // running isn't scheduled a second time.
                    if (it.job?.isActive != true) {
                        // Entries with no task stay idle; the others resume from the value
                        // currently held in delay.
                        it.task?.let { control ->
                            it.schedule(it.delay.get(), control)
                        }
                    }
                }
            }
        }.launchIn(visibilityScope)
    }
}
