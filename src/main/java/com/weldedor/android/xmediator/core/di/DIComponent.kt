package com.weldedor.android.xmediator.core.di

import com.weldedor.android.xmediator.core.domain.context.NotifiedEcpmService

/**
 * What the core takes from the facade's side: the notified eCPM of each placement.
 */
internal object DIComponent {
    val notifiedEcpmService = NotifiedEcpmService()
}
