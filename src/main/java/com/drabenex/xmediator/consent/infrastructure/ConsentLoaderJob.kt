/*
 * Runs once as a suspend function of a coroutine scope: it reads the stored consent preferences
 * from the reader and hands them to the listener.
 */
package com.drabenex.xmediator.consent.infrastructure

import com.drabenex.xmediator.consent.ConsentListener
import kotlinx.coroutines.CoroutineScope

/**
 * The first read of the stored consent values: hands the reader's preferences to the listener once.
 */
internal class ConsentLoaderJob(
    private val reader: AndroidConsentReader,
    private val listener: ConsentListener,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope it is given is not used; the listener gets the preferences directly, on the
        // caller's coroutine.
        listener.onConsentStateUpdate(reader.sharedPreferences)
    }
}
