/*
 * Immutable value for one location fix: position, accuracy, provider, speed, altitude, bearing and
 * satellite count.
 */
package app.tracking

data class PositionFix2(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val provider: String,
    val speed: Float,
    val altitude: Double,
    val bearing: Double,
    val satelliteCount: Int,
)
