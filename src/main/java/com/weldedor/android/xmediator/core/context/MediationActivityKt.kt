@file:JvmName("MediationActivityKt")

package com.weldedor.android.xmediator.core.context

import androidx.annotation.VisibleForTesting
import com.drabenex.xmediator.core.utils.logging.Category

/**
 * Logging category for this activity's debug messages.
 */
private val MediationActivityCategory = Category("MEDIATION-ACTIVITY")

/**
 * Lets callers write Category.MediationActivity like other categories.
 */
@VisibleForTesting
val Category.Companion.MediationActivity
    @VisibleForTesting
    get() = MediationActivityCategory
