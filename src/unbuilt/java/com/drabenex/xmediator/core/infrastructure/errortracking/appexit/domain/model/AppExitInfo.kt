/*
 * Holds one app exit record in a form independent of the platform, and turns it into a lowercase
 * key. The key joins a "crash" or "exit" group and a subtype, both chosen from the reason, with
 * the importance name.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.model

import com.drabenex.xmediator.core.infrastructure.errortracking.appexit.domain.ExitReason

data class AppExitInfo(
    val reason: ExitReason,
    val timestamp: Long,
    val description: String?,
    val importance: ExitImportance,
    val status: Int,
    val trace: String?
) {

    /**
     * Each key has the form group_subtype_importance, and the whole string is lowercased. For
     * example, CRASH_NATIVE with an importance named FOREGROUND gives "crash_native_foreground".
     * USER_STOPPED with an importance named UNKNOWN gives "exit_user_stopped_unknown".
     */
    fun toKey(): String {
        // This when has no else branch, so it must cover every ExitReason. Adding a reason will
        // not compile until it is given a group and subtype here.
        val (prefix, subtype) = when (reason) {
            ExitReason.CRASH -> "crash" to "jvm"
            ExitReason.CRASH_NATIVE -> "crash" to "native"
            ExitReason.ANR -> "anr" to "system"
            ExitReason.LOW_MEMORY -> "crash" to "low_memory"
            ExitReason.EXCESSIVE_RESOURCE_USAGE -> "crash" to "excessive_resource"
            ExitReason.USER_REQUESTED -> "exit" to "user_requested"
            ExitReason.USER_STOPPED -> "exit" to "user_stopped"
            ExitReason.DEPENDENCY_DIED -> "crash" to "dependency_died"
            ExitReason.OTHER -> "exit" to "other"
            ExitReason.SIGNALED -> "crash" to "signaled"
            ExitReason.PERMISSION_CHANGE -> "exit" to "permission_change"
            ExitReason.INITIALIZATION_FAILURE -> "crash" to "initialization_failure"
            ExitReason.UNKNOWN -> "exit" to "unknown"
            ExitReason.EMPTY -> "exit" to "empty"
        }
        return "${prefix}_${subtype}_${importance.name}".lowercase()
    }

    override fun toString(): String =
        "XMediatorApplicationExitInfo(reason=$reason, timestamp=$timestamp, description=$description, " +
            "importance=$importance, status=$status, trace=$trace)"
}
