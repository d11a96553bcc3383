/*
 * Declares two small stores, one for logging toggle names and one for bidding partner names; the
 * implementations decide where they are kept.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

/**
 * The remote-logging toggles of the last init response, kept for the next start.
 */
interface LoggerRepository {
    fun clear()

    fun save(toggles: Set<String>)
}

/**
 * Names of the partners that bid (client or server side) in this session.
 */
interface PrebidPartnersRepository {
    fun getPrebidPartners(): List<String>

    fun save(partners: List<String>)
}
