/*
 * Immutable input for initialization that bundles the test and verbose flags with user, app,
 * device, app-status and consent details.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.api.entities.UserProperties
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus

/**
 * placementIds is the only nullable field, and a null set is distinct from an empty one.
 */
internal data class InitializationRequest(
    val test: Boolean,
    val verbose: Boolean,
    val userProperties: UserProperties,
    val placementIds: Set<String>?,
    val appDetails: AppDetails,
    val device: Device,
    val appStatus: AppStatus,
    val consent: CMPEnrichedConsent,
)
