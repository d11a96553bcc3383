/*
 * Computes capping metric values from session statistics. getValue picks a SessionReport from the
 * segmentation session manager according to the metric's window, then calculateValue maps the
 * metric type onto that report's fields, some of them limited to the requested ad types. An empty
 * ad-type set, a missing report or an unhandled metric type each yield NoValue with a logged
 * warning. The class keeps no state besides the injected manager.
 */
package com.drabenex.xmediator.core.domain.capping.infrastructure.metrics

import com.drabenex.xmediator.core.domain.capping.domain.entities.CappingContext
import com.drabenex.xmediator.core.domain.capping.domain.entities.CappingMetric
import com.drabenex.xmediator.core.domain.capping.domain.entities.MetricType.*
import com.drabenex.xmediator.core.domain.capping.domain.entities.MetricValue
import com.drabenex.xmediator.core.domain.capping.domain.entities.WindowType
import com.drabenex.xmediator.core.domain.capping.domain.metrics.SessionMetricsPort
import com.drabenex.xmediator.core.domain.capping.infrastructure.engine.CappingLogMessages
import com.drabenex.xmediator.core.domain.segmentation.session.SegmentationSessionManager
import com.drabenex.xmediator.core.domain.segmentation.stats.SessionReport
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class SessionMetricsCalculator(
    private val sessionStatsReporter: SegmentationSessionManager
) : SessionMetricsPort {

    override suspend fun getValue(metric: CappingMetric, context: CappingContext): MetricValue {
        // Without an explicit filter every ad type is taken into account
        val adTypes = metric.filter?.adTypes ?: AdType.entries.toSet()
        // Only an explicit filter with an empty adTypes set reaches this branch, because the
        // fallback above uses every AdType entry.
        if (adTypes.isEmpty()) {
            XMediatorLogger.warning(tag = CappingLogMessages.category) { "Session Metrics received empty adTypes. Metric: $metric" }
            return MetricValue.NoValue
        }

        val report =
            when (val window = metric.window) {
                WindowType.NoWindow -> {
                    sessionStatsReporter.getTotalReport()
                }
                is WindowType.SlidingWindow -> {
                    // The sliding range ends at the context date in milliseconds and starts one
                    // window duration earlier; a date of 1,000,000 ms and a 5-minute window give
                    // 700,000 to 1,000,000.
                    val rightNow = context.date.time
                    sessionStatsReporter.getReportBetween(rightNow - window.duration.inWholeMilliseconds, rightNow)
                }
                WindowType.FixedWindow -> {
                    sessionStatsReporter.getReportForSession(context.sessionId)
                }
            }
        // Any of the three lookups can return null, and every such case stops here before
        // calculateValue runs.
        if (report == null) {
            XMediatorLogger.warning(tag = CappingLogMessages.category) { "No report found for window ${metric.window}, context $context" }
            return MetricValue.NoValue
        }
        val value = calculateValue(metric, report, adTypes)
        XMediatorLogger.info(tag = CappingLogMessages.category) {
            "Session Metrics calculated for metric $metric, report $report, adTypes $adTypes, value $value"
        }
        return value
    }

    companion object {
        private fun calculateValue(metric: CappingMetric, report: SessionReport, adTypes: Set<AdType>): MetricValue {
            return when (metric.type) {
                // Impressions, Revenue and Requests read report totals and ignore the adTypes
                // filter.
                Impressions -> MetricValue.NumericValue(report.impressions.toDouble())
                Revenue -> MetricValue.NumericValue(report.revenue)
                Requests -> MetricValue.NumericValue(report.requests.toDouble())
                // Subtracts the gated requests of interstitial, rewarded and app-open types (null
                // counts as 0) from all requests, regardless of adTypes, and floors the result at
                // 0; for example, 10 requests with 4 and 8 gated gives -2, reported as 0.
                NonGatedRequests -> MetricValue.NumericValue(
                    (report.requests - report.statsByAdType.filterKeys {
                        it in listOf(AdType.INTERSTITIAL, AdType.REWARDED, AdType.APP_OPEN)
                    }.values.sumOf { it.gatedRequests ?: 0L })
                        .coerceAtLeast(0)
                        .toDouble()
                )
                // These types are not served from session reports.
                InternalGates, PreciselyReportedGates, YieldGates, YieldImpressions -> {
                    XMediatorLogger.warning(tag = CappingLogMessages.category) { "Session metrics received unhandled ${metric.type}" }
                    MetricValue.NoValue
                }
                AverageEngagementDuration -> MetricValue.NumericValue(report.engagementTimeFor(adTypes).toDouble())
                Engagements -> MetricValue.NumericValue(report.engagementsFor(adTypes).toDouble())
                // The division by 1000 happens before conversion to Double, so an integer
                // engagement time is truncated: 2,500 becomes 2.
                EngagementDuration -> MetricValue.NumericValue((report.engagementTimeFor(adTypes) / 1000).toDouble())
                ImpressionsByAdType -> MetricValue.NumericValue(report.impressionsFor(adTypes).toDouble())
                // Filtered impressions are divided by unfiltered total requests: 3 impressions
                // over 12 requests give 0.25, and zero requests give 0.0.
                AverageCpm ->
                    MetricValue.NumericValue(
                        if (report.requests > 0) report.impressionsFor(adTypes).toDouble() / report.requests else 0.0
                    )
                // Zero engagements return 0.0 instead of dividing by zero.
                AverageEngagementTime -> {
                    val engagements = report.engagementsFor(adTypes)
                    MetricValue.NumericValue(
                        if (engagements > 0) (report.engagementTimeFor(adTypes) / engagements).toDouble() else 0.0
                    )
                }
                AverageAdTime -> {
                    // Null adsDisplayed counts as 0; 6 filtered impressions over 4 displayed ads
                    // give 1.5, and no displayed ads give 0.0.
                    val adDisplayed = report.statsByAdType.filterKeys {
                        it in adTypes
                    }.values.sumOf { it.adsDisplayed ?: 0 }
                    MetricValue.NumericValue(
                        if (adDisplayed > 0) report.impressionsFor(adTypes).toDouble() / adDisplayed else 0.0
                    )
                }
            }
        }
    }
}
