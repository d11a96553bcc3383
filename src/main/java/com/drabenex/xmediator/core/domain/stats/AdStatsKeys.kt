/*
 * Maps stat keys to short tracking keys: getTrackStatKey picks a suffix by the first stat name the
 * key contains, and btaCompose joins "bta", an optional "_hist" when the key holds "hist_", and
 * that suffix.
 */
package com.drabenex.xmediator.core.domain.stats

internal object AdStatsKeys {
    const val IMPRESSION_COUNT = "impression_count"
    const val CPM_LAST = "cpm_last"
    const val CPM_AVERAGE = "cpm_average"
    const val CPM_STANDARD_DEVIATION = "cpm_standard_deviation"

    private fun btaCompose(post: String, isHist: Boolean): String {
        return "bta" + (if (isHist) "_hist" else "") + "_${post}"
    }

    private fun btaCount(isHist: Boolean) = btaCompose("count", isHist)
    private fun btaCpm(isHist: Boolean) = btaCompose("cpm", isHist)
    private fun btaCpmAvg(isHist: Boolean) = btaCompose("cpm_avg", isHist)
    private fun btaCpmStdDev(isHist: Boolean) = btaCompose("cpm_std_dev", isHist)


    fun getTrackStatKey(key: String): String {
        return when {
            // Order decides ties; e.g. "hist_cpm_average" misses the first two checks and gives
            // "bta_hist_cpm_avg", while an unmatched key returns unchanged.
            key.contains(CPM_LAST) -> btaCpm(key.contains("hist_"))
            key.contains(IMPRESSION_COUNT) -> btaCount(key.contains("hist_"))
            key.contains(CPM_AVERAGE) -> btaCpmAvg(key.contains("hist_"))
            key.contains(CPM_STANDARD_DEVIATION) -> btaCpmStdDev(key.contains("hist_"))
            else -> key
        }
    }
}
