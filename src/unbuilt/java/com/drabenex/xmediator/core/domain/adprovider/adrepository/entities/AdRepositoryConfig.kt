/*
 * Holds the repository settings: a list of per-type configs plus optional parallelism, cache
 * report settings and generic flags. Both classes compare field by field, so two configs built
 * separately from the same values count as equal, as far as each field's own equals allows.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.entities

internal class AdRepositoryConfig(
    val adTypeConfigs: List<AdTypeConfig>,
    val parallelism: Int?,
    val cacheReportConfig: CacheReportConfig?,
    val config: GenericConfig?
) {

    /**
     * The list compares element by element in order, so the same type configs in a different order
     * make two configs unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdRepositoryConfig) return false

        if (adTypeConfigs != other.adTypeConfigs) return false
        if (parallelism != other.parallelism) return false
        if (cacheReportConfig != other.cacheReportConfig) return false
        if (config != other.config) return false

        return true
    }

    override fun hashCode(): Int {
        var result = adTypeConfigs.hashCode()
        // Null fields hash as 0 and each step multiplies by 31, matching equals so that equal
        // configs get equal hashes.
        result = 31 * result + (parallelism?.hashCode() ?: 0)
        result = 31 * result + (cacheReportConfig?.hashCode() ?: 0)
        result = 31 * result + (config?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "AdRepositoryConfig(adTypeConfigs=$adTypeConfigs, parallelism=$parallelism, " +
            "cacheReportConfig=$cacheReportConfig, config=$config)"

    internal class GenericConfig(
        val swapRewarded: Boolean,
        val swapInterstitial: Boolean,
        val iafConfig: IafConfig?
    ) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is GenericConfig) return false

            if (swapRewarded != other.swapRewarded) return false
            if (swapInterstitial != other.swapInterstitial) return false
            // IafConfig does not override equals, so two GenericConfigs holding separately built
            // but identical IafConfigs compare unequal.
            if (iafConfig != other.iafConfig) return false

            return true
        }

        override fun hashCode(): Int {
            var result = swapRewarded.hashCode()
            result = 31 * result + swapInterstitial.hashCode()
            result = 31 * result + (iafConfig?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
            "GenericConfig(swapRewarded=$swapRewarded, swapInterstitial=$swapInterstitial, iafConfig=$iafConfig)"
    }
}
