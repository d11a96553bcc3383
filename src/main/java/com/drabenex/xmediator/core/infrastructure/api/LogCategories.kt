/*
 * Adds the circuit-breaker log category, which each read builds anew.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.utils.logging.Category

val Category.Companion.CircuitBreaker: Category get() = Category("CIRCUIT-BREAKER")
