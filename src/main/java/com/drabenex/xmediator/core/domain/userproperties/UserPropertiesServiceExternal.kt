/*
 * Holds user properties in memory; update replaces the stored object, which reads then return.
 */
package com.drabenex.xmediator.core.domain.userproperties

import com.drabenex.xmediator.core.api.entities.UserProperties

class UserPropertiesServiceExternal : UserPropertiesService {
    /**
     * Reads before any update return this default instance.
     */
    private var userProperties: UserProperties = UserProperties()

    override suspend fun getAllProperties(): UserProperties = userProperties

    override fun update(userProperties: UserProperties) {
        this.userProperties = userProperties
    }
}
