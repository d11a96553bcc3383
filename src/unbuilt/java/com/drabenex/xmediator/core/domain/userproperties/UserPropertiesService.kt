package com.drabenex.xmediator.core.domain.userproperties

import com.drabenex.xmediator.core.api.entities.UserProperties

internal class UserPropertiesService {
    var allProperties: UserProperties = UserProperties()
        private set

    fun update(userProperties: UserProperties) {
        // Replaces the whole object; properties missing from the argument are not kept.
        this.allProperties = userProperties
    }
}
