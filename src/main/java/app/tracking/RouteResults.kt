package app.tracking

/**
 * A position matched to a road by [RouteTracker]: the matched point and bearing, the match
 * confidence, the offsets from the last raw sample (metres and degrees), the raw bearing and time
 * of that sample, and the turn, odometer delta, route length and sample count of the window.
 */
data class MatchedFix(
    val latitude: Double,
    val longitude: Double,
    val bearing: Float,
    val confidence: Float,
    val distance: Float,
    val latOffset: Double,
    val lngOffset: Double,
    val headingDiff: Float,
    val heading: Float,
    val timestamp: Long,
    val turnAngle: Float?,
    val odometerDelta: Double,
    val routeLength: Double,
    val sampleCount: Int
)

/** One /nearest answer: the road's name, its snapped point and the distance to it in metres. */
data class RoadPoint(val name: String, val latitude: Double, val longitude: Double, val distance: Double)

/** The nearest road and, when one lies over 50 m from it, the distance to the next candidate. */
data class NearestRoads(val name: String, val distance: Double, val alternativeDistance: Double?)

/** Result of [RouteTracker.matchTrace]; httpCode is the code of the answered request. */
data class MatchResult(
    val latitude: Double,
    val longitude: Double,
    val bearing: Float,
    val confidence: Float,
    val distance: Float,
    val name: String,
    val httpCode: Int
)

/** The road near a point and its directions of travel; single is true for a one-way result. */
data class RoadDirection(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val distance: Double,
    val bearings: List<Float>,
    val single: Boolean,
    val elapsedMs: Long
)

/** The street record of LocationTracker's direction lookup: one-way as active, distance as altitude. */
fun RoadDirection.toTrackRecord(): TrackRecord = TrackRecord(name, latitude, longitude, distance, single, bearings)
