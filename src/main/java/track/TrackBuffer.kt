package track

import app.sources.Point
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Window of consecutive points judged as a whole by the stationary recovery check. */
class TrackBuffer(initialCapacity: Int) {
    val points = ArrayList<Point>(initialCapacity)

    /** First reason the window failed for; kept until [reset]. */
    var failReason: String? = null

    fun reset() {
        points.clear()
        failReason = null
    }

    /** Time from the first to the last point; 0 with fewer than two points. */
    fun windowSeconds(): Double =
        if (points.size < 2) 0.0 else (points.last().timeMs - points.first().timeMs) / 1000.0

    fun progress(): String = String.format(Locale.US, "%.0fs/%d", windowSeconds(), points.size)

    companion object {
        /** Haversine distance in metres on a sphere of radius 6371 km. */
        @JvmStatic
        fun distanceMeters(latA: Double, lonA: Double, latB: Double, lonB: Double): Double {
            val dLat = Math.toRadians(latB - latA)
            val dLon = Math.toRadians(lonB - lonA)
            val s1 = sin(dLat / 2)
            val s2 = sin(dLon / 2)
            val a = s1 * s1 + cos(Math.toRadians(latA)) * cos(Math.toRadians(latB)) * s2 * s2
            return 6_371_000.0 * 2 * asin(sqrt(a))
        }
    }
}
