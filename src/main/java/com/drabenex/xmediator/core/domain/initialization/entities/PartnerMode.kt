/*
 * Lists the partner modes, each tied to the exact string that parse matches.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

enum class PartnerMode(val value: String) {
    MEDIATION("mediation"),
    CLIENT_BIDDING("client_bidding"),
    SERVER_BIDDING("server_bidding"),
    CLIENT_AGGREGATOR("client_aggregator");

    companion object {
        /**
         * Matching is case-sensitive, so "Mediation" finds no match and throws
         * IllegalStateException instead of returning null.
         */
        fun parse(value: String) = values().firstOrNull { it.value == value }
            ?: error("Unknown Mode: $value")
    }
}
