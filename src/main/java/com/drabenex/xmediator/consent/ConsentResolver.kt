/*
 * Holds the latest consent state, namely the TC string, AC string, GDPR status and US privacy
 * string, in atomic fields and answers ConsentSource queries from them. Construction creates an IO
 * coroutine scope and an AndroidConsentReader, launches ConsentLoaderJob with an update listener,
 * and registers the same listener on the reader. Each update copies the reader's values into the
 * atomics and passes both consent strings to their decoders. Vendor-consent queries are answered
 * by the decoders, not by the stored strings.
 */
package com.drabenex.xmediator.consent

import android.app.Application
import android.content.SharedPreferences
import com.drabenex.xmediator.consent.domain.ConsentDecoder
import com.drabenex.xmediator.consent.domain.ConsentReader
import com.drabenex.xmediator.consent.domain.ConsentSource
import com.drabenex.xmediator.consent.infrastructure.AcConsentDecoder
import com.drabenex.xmediator.consent.infrastructure.AndroidConsentReader
import com.drabenex.xmediator.consent.infrastructure.ConsentLoaderJob
import com.drabenex.xmediator.consent.infrastructure.TcfConsentStore
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConsentResolver(application: Application) : ConsentSource {

    val reader: ConsentReader
    val tcDecoder: ConsentDecoder
    val acDecoder: ConsentDecoder
    /**
     * This and the other string fields stay null until the first update copies a value from the
     * reader.
     */
    val tcString: AtomicReference<String?> = AtomicReference()
    val acString: AtomicReference<String?> = AtomicReference()

    // -1 while it is unknown whether GDPR applies
    val gdprStatus: AtomicInteger = AtomicInteger(-1)
    val usPrivacyString: AtomicReference<String?> = AtomicReference()

    init {
        // The scope is local to init and is shared by the reader and the loader job.
        val scope = CoroutineScope(CoroutineDispatchers().io)
        val reader = AndroidConsentReader(application, scope)
        this.reader = reader
        tcDecoder = TcfConsentStore()
        acDecoder = AcConsentDecoder()
        val listener = ConsentUpdateListener(this)
        // The loader job is launched before the listener is added to reader.listeners. Both paths
        // deliver updates to the same listener instance.
        scope.launch(block = ConsentLoaderJob(reader, listener))
        reader.listeners.add(listener)
    }

    override fun getTcString() = tcString.get()

    /**
     * Asks the decoder, which learns the TC string only once an update has run. Before that, its
     * answer depends on the decoder's initial state.
     */
    override fun getTcConsent(vendorId: Int): Boolean? = tcDecoder.hasVendorConsent(vendorId)

    override fun getAcString() = acString.get()

    override fun getAcConsent(vendorId: Int): Boolean? = acDecoder.hasVendorConsent(vendorId)

    override fun getGdprStatus(): Int = gdprStatus.get()

    override fun getUsPrivacyString(): String? = usPrivacyString.get()

    /**
     * On every change this copies all four values from the reader into the resolver, and hands
     * the two consent strings to their decoders.
     */
    private class ConsentUpdateListener(private val resolver: ConsentResolver) : ConsentListener {
        override fun onConsentStateUpdate(sharedPreferences: SharedPreferences) {
            with(resolver) {
                // The lambda ignores the current value, so each getAndUpdate acts as a plain set.
                // The returned old value is discarded.
                tcString.getAndUpdate { reader.getTcString() }
                acString.getAndUpdate { reader.getAcString() }
                gdprStatus.set(reader.getGdprStatus())
                usPrivacyString.getAndUpdate { reader.getUsPrivacyString() }
                // The decoders receive the values just stored above, so the stored strings and the
                // decoded consent match after each update.
                tcDecoder.setConsentString(tcString.get())
                acDecoder.setConsentString(acString.get())
            }
        }
    }

}
