/*
 * Creates a UserPropertiesServiceExternal with no arguments; the default user properties service
 * receives one through DIComponent.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesServiceExternal

internal object UserPropertiesServiceExternalFactory : () -> UserPropertiesServiceExternal {
    override fun invoke(): UserPropertiesServiceExternal = UserPropertiesServiceExternal()
}
