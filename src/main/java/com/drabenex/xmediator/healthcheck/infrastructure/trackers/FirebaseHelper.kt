/*
 * Calls Firebase Crashlytics through reflection, so the app runs whether or not that library is
 * present. The singleton is fetched lazily once, and every failure turns into null, false or a
 * silent no-op.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import java.lang.reflect.Method

class FirebaseHelper {
    companion object {
        private const val FIREBASE_CLASSNAME = "com.google.firebase.crashlytics.FirebaseCrashlytics"
    }

    private val firebaseInstance: Any? by lazy {
        try {
            val clazz: Class<*> = Class.forName(FIREBASE_CLASSNAME)
            val method: Method = clazz.getMethod("getInstance")
            method.invoke(null)
        } catch (e: Exception) {
            null
        }
    }

    private val firebaseDidCrashOnPreviousExecutionMethod: Method?
        get() = try {
            firebaseInstance?.javaClass?.getMethod("didCrashOnPreviousExecution")
        } catch (e: Exception) {
            null
        }

    private val firebaseSetCustomKeyMethod: Method? by lazy {
        try {
            firebaseInstance?.javaClass?.getMethod("setCustomKey", String::class.java, String::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun didCrashOnPreviousExecution() = try {
        // A null or non-Boolean result counts as false, as does any thrown exception.
        firebaseDidCrashOnPreviousExecutionMethod?.invoke(firebaseInstance) as? Boolean == true
    } catch (e: Exception) {
        false
    }

    fun setCustomKey(key: String, value: String?) {
        // runCatching drops any failure; nothing happens if the method was not found.
        runCatching {
            firebaseSetCustomKeyMethod?.invoke(firebaseInstance, key, value)
        }
    }
}
