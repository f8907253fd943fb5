package app.turn.model

/**
 * One detected turn: GPS bearing change [angleDeg] and raw head-unit yaw [yawDeg] over
 * [durationS] seconds from [startMs], with the lowest speed and the peak yaw rate seen.
 */
data class TimedSample(
    val startMs: Double,
    val angleDeg: Double,
    val yawDeg: Double,
    val durationS: Double,
    val minSpeedMs: Double,
    val peakRateDegS: Double,
) {
    fun endMs(): Double = startMs + durationS * 1000.0

    /** A turn is dated by its end, so it is closed only once the time after it is covered. */
    fun timeMs(): Double = endMs()
}
