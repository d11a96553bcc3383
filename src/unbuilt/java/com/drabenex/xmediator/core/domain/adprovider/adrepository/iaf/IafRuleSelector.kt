/*
 * Serves IafAdLoadResult by returning the first configured rule whose destination sequence can be
 * served from the cached ads and, when a target score is known, beats that target. Each rule is
 * checked against its own copy of the available lists, taking one candidate per destination in
 * order, so a type listed twice uses up two candidates. Candidates are grouped by score priority
 * and their ecpm is summed per group. The best group score is then compared with the target value
 * scaled by the rule's minValueRatio, keeping the target's priority. The remaining companion
 * members only build log messages.
 */
package com.drabenex.xmediator.core.domain.adprovider.adrepository.iaf

import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.AdCacheType
import com.drabenex.xmediator.core.domain.adprovider.adrepository.entities.IafConfig.IafRuleConfig
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdCacheEntry.AdCandidate
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Score
import com.drabenex.xmediator.core.domain.waterfall.entities.result.scoreOf

/**
 * Selects which IAF rule to use for a given ad opportunity.
 *
 * Evaluates the rules in order and returns the first one whose sequence of cached ads
 * scores higher than the primary candidate's score multiplied by the rule's ratio.
 * If the primary score is unknown, the first rule with available ads is returned;
 * if none qualifies, null is returned and the primary ad is used.
 */
internal class IafRuleSelector {

    companion object {
        fun selectFirstRule(
            rules: List<IafRuleConfig>,
            targetEcpm: Score?,
            availableAdsMap: LinkedHashMap<AdCacheType, List<AdCandidate>>
        ): IafRuleConfig? {
            for (ruleConfig in rules) {
                TraceLogger.logDebug("IAFRuleSelector") {
                    getTryingRuleMessage(ruleConfig)
                }
                val rule = selectRule(ruleConfig, targetEcpm, availableAdsMap)
                if (rule != null) {
                    return rule
                }
            }
            return null
        }

        private fun selectRule(
            ruleConfig: IafRuleConfig,
            targetEcpm: Score?,
            availableAdsMap: LinkedHashMap<AdCacheType, List<AdCandidate>>
        ): IafRuleConfig? {
            // A rule with an empty sequence, or whose first destination has no ads, is skipped
            // even if later destinations have ads.
            val primaryType = ruleConfig.sequence.firstOrNull() ?: return null
            val primaryAds = availableAdsMap[primaryType]
            if (primaryAds.isNullOrEmpty()) {
                return null
            }

            // Copies the map and each list, so removals made for one rule leave the caller's map
            // and later rules untouched.
            val remainingMap = LinkedHashMap(availableAdsMap).mapValues { it.value.toMutableList() }
            // Destinations whose lists are missing or used up add nothing; for example, sequence
            // [A, A, B] with two A ads and no B entry yields the two A candidates.
            val sequenceAds = ruleConfig.sequence.mapNotNull { remainingMap[it]?.removeFirstOrNull() }
            if (sequenceAds.isEmpty()) {
                return null
            }

            if (targetEcpm == null) {
                TraceLogger.log("IAFRuleSelector") { getTargetNullMessage() }
                return ruleConfig
            }

            // Example: candidates (ecpm 2, priority 1), (3, 1) and (4, 2) give the group scores
            // (5, 1) and (4, 2), and Score's ordering picks the greater one.
            val sequencePriorities = LinkedHashMap<Int, MutableList<AdCandidate>>()
            sequenceAds.forEach {
                sequencePriorities.getOrPut(scoreOf(it.ad).priority) { mutableListOf() }.add(it)
            }
            val sequenceScores = sequencePriorities.map { entry ->
                Score(entry.value.map { it.ad.ecpm }.sum(), entry.key)
            }
            val sequenceScore = sequenceScores.maxOrNull() ?: return null
            // Only the value is scaled; for example, target (10, priority 1) with ratio 0.8
            // becomes (8, 1).
            val targetWithImpactRatio = Score(targetEcpm.value * ruleConfig.minValueRatio, targetEcpm.priority)

            // The comparison is strict, so a sequence score equal to the scaled target discards
            // the rule.
            return if (sequenceScore > targetWithImpactRatio) {
                TraceLogger.logDebug("IAFRuleSelector") {
                    getSelectedRuleMessage(ruleConfig, sequenceScore, targetWithImpactRatio)
                }
                ruleConfig
            } else {
                TraceLogger.logDebug("IAFRuleSelector") {
                    getDiscardedRuleMessage(ruleConfig, sequenceScore, targetWithImpactRatio)
                }
                null
            }
        }

        internal fun getTargetNullMessage() = "Target instance value is null"
        internal fun getTryingRuleMessage(ruleConfig: IafRuleConfig) =
            "Trying to fill rule: $ruleConfig"

        internal fun getSelectedRuleMessage(
            ruleConfig: IafRuleConfig,
            sequenceScore: Score,
            targetWithImpactRatio: Score,
        ) =
            "Selected rule: $ruleConfig because $sequenceScore > $targetWithImpactRatio"

        internal fun getDiscardedRuleMessage(
            ruleConfig: IafRuleConfig,
            sequenceScore: Score,
            targetWithImpactRatio: Score
        ) =
            "Discarded rule: $ruleConfig because $sequenceScore <= $targetWithImpactRatio"
    }
}
