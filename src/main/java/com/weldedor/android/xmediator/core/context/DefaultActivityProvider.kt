/*
 * Always returns the one activity given at construction.
 */
package com.weldedor.android.xmediator.core.context

import android.app.Activity

class DefaultActivityProvider(
    private val activity: Activity
) : ActivityProvider {
    override fun provide() = activity
}
