package app.compass

/**
 * One fix as captured and as displayed, with its accuracy, snap offset, time and facing.
 */
internal data class SnapPoint(
    // displayed coordinate
    val lat: Double,
    val lon: Double,
    // raw GPS fix
    val rawLat: Double,
    val rawLon: Double,
    // GPS's own accuracy estimate, meters
    val fixAccuracyM: Double,
    // distance between the raw fix and the displayed coordinate
    val snapDistanceM: Double,
    val captureTimeMs: Long,
    // which way the phone was facing when the fix was taken (deg)
    val yawAtCaptureDeg: Double?,
    val cellLike: Boolean,
)
