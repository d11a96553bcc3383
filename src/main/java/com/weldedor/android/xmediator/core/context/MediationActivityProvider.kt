/*
 * Returns the last MediationActivity created, or null before any.
 */
package com.weldedor.android.xmediator.core.context

class MediationActivityProvider : ActivityProvider {
    override fun provide() = MediationActivity.getInstance()
}
