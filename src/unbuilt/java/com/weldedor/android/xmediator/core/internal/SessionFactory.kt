/*
 * Builds a Session from defaults, settings, the repository's fetched config, held user properties,
 * the session use case result and an SDK event.
 */
package com.weldedor.android.xmediator.core.internal

import com.drabenex.xmediator.core.api.entities.UserProperties

internal class SessionFactory(
    private val settings: SessionSettings,
    private val repository: AdUnitConfigRepository,
    private val userPropertiesHolder: UserPropertiesHolder,
    eventFactory: EventFactoryImpl,
    sessionUseCase: SessionUseCaseImpl,
) {
    /**
     * Typed as interfaces, so calls go through EventFactory and SessionUseCase.
     */
    private val eventFactory: EventFactory = eventFactory
    private val sessionUseCase: SessionUseCase = sessionUseCase

    /**
     * readSessionFlags runs twice on the same defaults, once per flag; the user properties cast
     * throws if the held value isn't UserProperties.
     */
    suspend fun createSession(request: SessionRequest): Session =
        Session(
            request,
            AdConfigDefaults.webUrl(),
            readSessionFlags(AdConfigDefaults.sessionFlags).primaryFlag,
            readSessionFlags(AdConfigDefaults.sessionFlags).secondaryFlag,
            settings,
            repository.fetch(),
            userPropertiesHolder.properties.get() as UserProperties,
            sessionUseCase.execute(),
            eventFactory.create(EventSelection.Type.SDK_EVENT),
            AdConfigDefaults.defaultEventTypes,
        )
}
