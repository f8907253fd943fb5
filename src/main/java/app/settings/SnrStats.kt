/*
 * Immutable signal summary: a nullable top-four average and maximum in dB-Hz, plus used, total and
 * strong counts.
 */
package app.settings

data class SnrStats(val top4AvgDbHz: Float?, val maxDbHz: Int?, val usedCount: Int, val totalCount: Int, val strongCount: Int)
