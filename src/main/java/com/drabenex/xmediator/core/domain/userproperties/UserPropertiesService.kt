/*
 * Contract for reading all user properties through a suspend call and replacing them through a
 * non-suspending update.
 */
package com.drabenex.xmediator.core.domain.userproperties

import com.drabenex.xmediator.core.api.entities.UserProperties

interface UserPropertiesService {
    suspend fun getAllProperties(): UserProperties

    fun update(userProperties: UserProperties)
}
