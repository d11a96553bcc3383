/*
 * Builds a UserPropertiesServiceDefault on each call, wrapping the external user properties
 * service from DIComponent; RetrofitFactory passes DIComponent.userPropertiesService to the header
 * interceptor.
 */
package com.drabenex.xmediator.core.di

import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesServiceDefault

internal object UserPropertiesServiceFactory : () -> UserPropertiesServiceDefault {
    override fun invoke(): UserPropertiesServiceDefault = UserPropertiesServiceDefault(
        userPropertiesServiceExternal = DIComponent.userPropertiesServiceExternal
    )
}
