/*
 * Counts the started activities and writes a debug line when the count leaves zero or returns to
 * it.
 */
package com.drabenex.xmediator.core.utils.logging

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Logs when the app's activities start and stop, so the SDK's logs show when the app was in the
 * foreground.
 */
internal class AppLifecycleLogger : Application.ActivityLifecycleCallbacks {
    private var started = 0

    fun start(application: Application) {
        // Removing first makes a second start do nothing more than the first, instead of
        // registering twice and counting every activity twice.
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Android starts the next activity before it stops the previous one, so moving between
        // screens keeps the count above zero and logs nothing.
        if (started++ == 0) XMediatorLogger.debug { "App in foreground (${activity.javaClass.simpleName})" }
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) XMediatorLogger.debug { "App in background" }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
