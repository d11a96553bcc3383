/*
 * Holds optional lists of rules for the interstitial, rewarded and app-open formats, each rule
 * pairing an integer sequence with a minimum value ratio; neither class overrides equals, so
 * instances compare by identity.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.entities

internal class IafConfig(
    val interstitial: ArrayList<IafRuleConfig>?,
    val rewarded: ArrayList<IafRuleConfig>?,
    val appOpen: ArrayList<IafRuleConfig>?
) {
    override fun toString(): String =
        "IAFConfig(interstitial=$interstitial, rewarded=$rewarded, appOpen=$appOpen)"

    internal class IafRuleConfig(
        val sequence: ArrayList<Int>,
        val minValueRatio: Float
    ) {
        override fun toString(): String =
            "RuleConfig(sequence=$sequence, minValueRatio=$minValueRatio)"
    }
}
