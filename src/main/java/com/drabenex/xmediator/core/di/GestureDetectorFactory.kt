/*
 * Creates a OneShakeDetector for the debugging suite, bound to the application context.
 */
package com.drabenex.xmediator.core.di

import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.OneShakeDetector

internal object GestureDetectorFactory {
    fun invoke(): OneShakeDetector = OneShakeDetector(context = DIComponent.application)
}
