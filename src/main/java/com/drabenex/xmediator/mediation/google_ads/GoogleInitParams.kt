package com.drabenex.xmediator.mediation.google_ads

data class GoogleInitParams(val initializeAdapters: Boolean) {
    companion object {
        /**
         * Values of any type are accepted; only a toString() equal to "true", ignoring case,
         * enables adapters.
         */
        fun createFrom(params: Map<String, Any>): GoogleInitParams {
            // A missing value becomes "null", which parses as false
            val initializeAdapters = params["initialize_adapters"].toString().toBoolean()
            return GoogleInitParams(initializeAdapters)
        }
    }
}
