/*
 * Checks a stack against the rules in their listed order, and the first match names the component.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

import com.drabenex.xmediator.core.infrastructure.errortracking.common.repository.DefaultRulesRepository

/**
 * Tells whether an error comes from the SDK, and from which part: the first rule that matches.
 */
internal class ErrorAttributionService(private val rulesRepository: DefaultRulesRepository) {
    /**
     * Null means no frame belongs to the SDK, and callers then save nothing.
     */
    fun attribute(stacktrace: Array<StackTraceElement>): ErrorRule? =
        rulesRepository.getRules().firstOrNull { it.matches(stacktrace) }
}
