/*
 * Immutable record of one position fix: coordinates, accuracy, wall and elapsed timestamps,
 * provider, motion and altitude.
 */
package app.tracking

data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long,
    val elapsedRealtime: Long,
    val provider: String,
    val speed: Double,
    val bearing: Double,
    val altitude: Double,
    val heading: Double
)
