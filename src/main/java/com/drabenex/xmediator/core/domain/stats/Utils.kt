package com.drabenex.xmediator.core.domain.stats

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * "a.b.Ad" gives "Ad". A string without dots is returned whole.
 */
internal fun String.classnameToShortName() = this.split(".").last()

/**
 * average() of an empty iterable is NaN, which is reported as 0f.
 */
fun Iterable<Float>.averageOrZero() = this.average().takeUnless(Double::isNaN)?.toFloat() ?: 0f

fun List<Float>.toEcpmStatsMap(prefix: String = ""): Map<String, Any> {
    // An empty list yields an empty map, not zero values. Example: [2, 4] gives last 4, count 2,
    // average 3, deviation 1.
    return this.takeIf { it.isNotEmpty() }?.run {
        mapOf(
            prefix + AdStatsKeys.CPM_LAST to this.last(),
            prefix + AdStatsKeys.IMPRESSION_COUNT to this.count(),
            prefix + AdStatsKeys.CPM_AVERAGE to this.averageOrZero(),
            prefix + AdStatsKeys.CPM_STANDARD_DEVIATION to this.standardDeviation()
        )
    } ?: mapOf()
}

/**
 * Population deviation, dividing by n. [2, 4] has mean 3 and squared deviations summing to 2, so
 * sqrt(2/2) = 1. An empty list gives NaN.
 */
internal fun List<Float>.standardDeviation(): Double {
    var sum = 0.0
    // calculate the mean
    for (num in this) sum += num
    val mean: Double = sum / this.size

    sum = 0.0
    // subtract the mean from each data point and square the result
    // then add it to the sum
    for (num in this) sum += (num - mean).pow(2.0)

    return sqrt(sum / this.size)
}
