package com.weldedor.android.xmediator.core.domain.context

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object TopActivitiesLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Keys are Activity.hashCode(), so two activities with equal hash codes share one slot and the
     * later one replaces the earlier.
     */
    private val activities = ConcurrentHashMap<Int, WeakReference<Activity>>()
    private var resumedActivity: WeakReference<Activity>? = null
    // The last resumed activity for the weak-reference path, which has no other order
    private var lastResumedActivity: WeakReference<Activity>? = null
    // Strong references to activities, keyed by Activity.hashCode()
    private val topActivitiesStrong = ConcurrentHashMap<Int, Activity>()

    // Helper to purge invalid (strong) references and ensure fallback
    private fun cleanupTopActivitiesStrong() {
        // With the toggle off, every topActivity read drops all strong references, so switching
        // the toggle off releases held activities on the next query.
        if (!XMediatorToggles.isStrongActivitiesFromTopActivity) {
            // Feature disabled: drop all strong references
            resumedActivity = null
            topActivitiesStrong.clear()
            return
        }

        var fallback: Activity? = null
        var removedCount = 0

        // Remove invalid activities (finishing or destroyed)
        val iterator = topActivitiesStrong.entries.iterator()
        while (iterator.hasNext()) {
            val (_, activity) = iterator.next()
            if (activity.isFinishing || activity.isDestroyed) {
                // The first invalid activity found is kept so the strong map can be refilled below
                // when every entry has been removed.
                if (fallback == null) fallback = activity
                iterator.remove()
                removedCount++
            }
        }

        // If no activities are left, fall back either to the current
        // resumed activity weak reference or to the first removed activity.
        if (topActivitiesStrong.isEmpty() && fallback != null) {
            // Prefer the current weak referenced resumed activity if still referenced
            val current = resumedActivity?.get()
            // The resumed activity is not checked here, so the refilled entry may itself be
            // finishing or destroyed; topActivity's last-resort branch can still return it.
            val safeFallback = current ?: fallback
            topActivitiesStrong[safeFallback.hashCode()] = safeFallback
        }

        if (removedCount > 0) {
            XMediatorLogger.debug(Category.contextProvider) { "Cleaned up $removedCount invalid (strong) activity references" }
        }
    }

    fun registerWith(activity: Activity) {
        // If reaching the Application throws, the warning is the only effect and nothing is
        // stored, because this call comes before any map update.
        try {
            XMediatorLogger.debug(Category.contextProvider) { "registerWith: ${activity.javaClass.name} ${activity.hashCode()}" }
            // Unregistering first keeps repeated registerWith calls from adding this object to the
            // Application twice, which would deliver every lifecycle event twice.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            activities[activity.hashCode()] = WeakReference(activity)
            topActivitiesStrong[activity.hashCode()] = activity
            resumedActivity = WeakReference(activity)
            lastResumedActivity = WeakReference(activity)

            activity.application.registerActivityLifecycleCallbacks(this)
        } catch (throwable: Throwable) {
            XMediatorLogger.warning(Category.contextProvider) { "Failed to register activity lifecycle callbacks: ${throwable.message}" }
        }
    }

    val topActivity: Activity?
        get() {
            // Clean up the strong map on every query
            cleanupTopActivitiesStrong()
            if (XMediatorToggles.isStrongActivitiesFromTopActivity) {
                // Strong path
                val resumed = resumedActivity?.get()
                // Order of preference: a live resumed activity, then any live strong entry, then
                // any strong entry at all, then null.
                if (resumed == null || resumed.isFinishing || resumed.isDestroyed) {
                    val alternativeActivity = topActivitiesStrong.values.firstOrNull { !it.isFinishing && !it.isDestroyed }
                    if (alternativeActivity != null) {
                        XMediatorLogger.debug(Category.contextProvider) { "returned top activity (valid from strong): ${alternativeActivity.javaClass.name} hashCode: ${alternativeActivity.hashCode()}" }
                        return alternativeActivity
                    }
                    // As last resort, use any stored activity (even if finishing) to avoid null
                    val fallback = topActivitiesStrong.values.firstOrNull()
                    if (fallback != null) {
                        XMediatorLogger.debug(Category.contextProvider) { "returned top activity (fallback from strong): ${fallback.javaClass.name} hashCode: ${fallback.hashCode()}" }
                    }
                    return fallback
                } else {
                    XMediatorLogger.debug(Category.contextProvider) { "returned top activity (resumed): ${resumed.javaClass.name} hashCode: ${resumed.hashCode()}" }
                    return resumed
                }
            } else {
                // Weak-reference path
                if (activities.isEmpty()) {
                    XMediatorLogger.error(Category.contextProvider) { "Activities is empty" }
                    return null
                }
                // The last resumed activity comes first while it is alive; ConcurrentHashMap has
                // no defined iteration order, so otherwise this returns any uncollected activity.
                for (activityRef in listOfNotNull(lastResumedActivity?.takeIf { it.get()?.isDestroyed == false }) + activities.values) {
                    val activity = activityRef.get()

                    if (activity != null) {
                        XMediatorLogger.debug(Category.contextProvider) { "returned top activity: ${activity.javaClass.name} hashCode: ${activity.hashCode()}" }
                        return activity
                    }
                }
                return null
            }
        }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities[activity.hashCode()] = WeakReference(activity)
        if (XMediatorToggles.isStrongActivitiesFromTopActivity) {
            topActivitiesStrong[activity.hashCode()] = activity
        }
        XMediatorLogger.debug(Category.contextProvider) { "onActivityCreated: ${activity.javaClass.name} hashCode: ${activity.hashCode()}" }
    }

    override fun onActivityResumed(activity: Activity) {
        lastResumedActivity = WeakReference(activity)
        if (XMediatorToggles.isStrongActivitiesFromTopActivity) {
            resumedActivity = WeakReference(activity)
            topActivitiesStrong[activity.hashCode()] = activity
        }
        XMediatorLogger.debug(Category.contextProvider) { "onActivityResumed: ${activity.javaClass.name} hashCode: ${activity.hashCode()}" }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // With the toggle on, neither map is pruned here; the weak map keeps its entry until its
        // referent is collected.
        if (XMediatorToggles.isStrongActivitiesFromTopActivity) {
            // Keep strong map until next query removes invalid entries.
            return
        }
        activities.remove(activity.hashCode())
        XMediatorLogger.debug(Category.contextProvider) { "onActivityDestroyed: ${activity.javaClass.name} hashCode: ${activity.hashCode()}" }
    }

    override fun onActivityStarted(activity: Activity) {
        // not used but required by interface
    }

    override fun onActivityPaused(activity: Activity) {
        // not used but required by interface
    }

    override fun onActivityStopped(activity: Activity) {
        // not used but required by interface
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
        // not used but required by interface
    }
}
