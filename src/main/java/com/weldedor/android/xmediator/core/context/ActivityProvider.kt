/*
 * Supplies the activity the SDK should use, or null if none.
 */
package com.weldedor.android.xmediator.core.context

import android.app.Activity

fun interface ActivityProvider {
    fun provide(): Activity?
}
