package com.weldedor.android.xmediator.core.debuggingsuite.report.domain

/**
 * The name the in-memory holder of the session's partners implements.
 */
internal typealias PartnerRepository = NetworkRepository
