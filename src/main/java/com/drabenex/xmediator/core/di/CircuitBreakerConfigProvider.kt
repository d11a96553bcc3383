/*
 * Reads the circuit_breaker entry from the remote config repository and returns it as a nullable
 * CircuitBreakerConfigurationDTO.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.infrastructure.dto.CircuitBreakerConfigurationDTO

internal object CircuitBreakerConfigProvider {
    operator fun invoke(): CircuitBreakerConfigurationDTO? {
        return DIComponent.remoteConfigRepository.getConfig("circuit_breaker", CircuitBreakerConfigurationDTO::class.java)
    }
}
