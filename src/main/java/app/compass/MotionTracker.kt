/*
 * Keeps one sliding window of samples in an untyped deque and derives motion measures from it.
 * Each group of methods casts entries to the one kind it expects: lateral offsets, three-point
 * snap-point trails, slow GPS fixes for motion classification, or calibration entries. An instance
 * must therefore hold only one kind, because a mismatched entry makes the casts throw
 * ClassCastException. The companion's great-circle distances serve both the classifier and the
 * snap-point measures.
 */
package app.compass

import app.sources.MedianTracker.median
import app.tracking.CrossEntry
import app.tracking.GpsSample
import app.tracking.MotionClass
import app.turn.model.Decision
import app.turn.model.CalibStep
import app.turn.model.Entry
import app.turn.model.FilterConfig
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Sliding window of samples; which methods apply depends on the kind of samples queued. */
internal class MotionTracker(kind: Int) {

    /**
     * Shared by every mode: entries run oldest first, new ones are appended at the end, and
     * expired ones are removed from the front.
     */
    val queue = ArrayDeque<Any>()

    init {
        // the calibration variant builds its default config
        if (kind == 3) FilterConfig()
    }

    // Lateral offset (m) of a displacement relative to the heading, kept for 30 s.
    fun addLateral(dLat: Double, dLon: Double, lat: Double, sign: Float, headingDeg: Float, timeMs: Long) {
        // Converts degree differences to meters. The east span shrinks with cos(latitude): 0.0001°
        // of longitude is about 11.1 m at the equator but about 5.6 m at 60°.
        val east = cos(Math.toRadians(lat)) * (dLon * 111320.0)
        val heading = Math.toRadians(headingDeg.toDouble())
        // Projects the displacement onto the direction to the right of the heading, so a positive
        // value means rightward before sign is applied. For example, heading 90° with 5 m
        // northward gives −5 m.
        val lateral = (cos(heading) * east + sin(heading) * -(dLat * 111320.0)) * sign
        // Expires entries more than 30 s older than timeMs before the new value is judged.
        while (queue.isNotEmpty() && timeMs - (queue.first() as CrossEntry).timeMs > 30000L) {
            queue.removeFirst()
        }
        // An offset beyond 7 m either way empties the whole window and is not stored itself.
        // consistentSignCount and lateralSum then start again from empty.
        if (abs(lateral) > 7.0) {
            queue.clear()
            return
        }
        queue.addLast(CrossEntry(lateral, timeMs))
    }

    fun addSnapPoint(p: SnapPoint) {
        // Ignores a point whose raw fix equals the newest one, so a repeated fix cannot push an
        // older point out.
        val last = queue.lastOrNull() as SnapPoint?
        if (last != null && last.rawLat == p.rawLat && last.rawLon == p.rawLon) return
        queue.addLast(p)
        // Keeps the three newest points; the span and bearing use the oldest and newest of them.
        while (queue.size > 3) {
            queue.removeFirst()
        }
    }

    fun classify(sample: GpsSample): MotionClass {
        val speed = sample.speedMps
        // At 3 m/s or more the window is emptied and the sample is not stored, so analysis
        // restarts at the next slow fix.
        if (speed >= 3.0f) {
            queue.clear()
            return MotionClass.NORMAL_MOVE
        }
        queue.addLast(sample)
        val now = sample.timeMs
        // Caps the window at 30 samples, then drops samples older than 25 s, but always keeps at
        // least the current one.
        while (queue.size > 30) {
            queue.removeFirst()
        }
        while (queue.size > 1 && now - (queue.first() as GpsSample).timeMs > 25000L) {
            queue.removeFirst()
        }
        val first = queue.firstOrNull() as GpsSample? ?: return MotionClass.STATIONARY_NOISE
        // net is the direct distance from the oldest kept sample to the current one. path below
        // sums every consecutive hop, so it is never shorter than net.
        val net = haversineAtan2M(first.latitude, first.longitude, sample.latitude, sample.longitude)

        var path = 0.0
        var prev: GpsSample? = null
        for (item in queue) {
            item as GpsSample
            if (prev != null) {
                path += haversineAtan2M(prev.latitude, prev.longitude, item.latitude, item.longitude)
            }
            prev = item
        }

        // largest bearing deviation from the first sample, wrapped to ±180°
        val head = queue.firstOrNull() as GpsSample?
        var maxTurn = 0.0
        if (head != null) {
            val base = head.bearing
            for (item in queue) {
                // Wraps the difference to ±180°: a base of 350° and an item of 10° give −340°,
                // which becomes 20°.
                var delta = ((item as GpsSample).bearing - base).toDouble()
                while (delta > 180.0) delta -= 360.0
                while (delta < -180.0) delta += 360.0
                maxTurn = max(maxTurn, abs(delta))
            }
        }

        // Equals 1 for a straight run and falls for a winding one; it is 0 when no distance was
        // covered.
        val straightness = if (path > 0.0) net / path else 0.0

        // largest distance (m) of any sample from the first→last chord
        var maxOffset = 0.0
        val start = queue.firstOrNull() as GpsSample?
        if (start != null) {
            val end = queue.lastOrNull() as GpsSample?
            if (end != null && start !== end) {
                val cosLat = cos(Math.toRadians(start.latitude))
                val chordX = (end.longitude - start.longitude) * 111111.0 * cosLat
                val chordY = (end.latitude - start.latitude) * 111111.0
                val chordSq = chordY * chordY + chordX * chordX
                // Skips the projection when the first and last points nearly coincide, because
                // dividing by chordSq would blow up.
                if (!(chordSq <= 1e-6)) {
                    for (item in queue) {
                        item as GpsSample
                        val x = (item.longitude - start.longitude) * 111111.0 * cosLat
                        val y = (item.latitude - start.latitude) * 111111.0
                        // t is the sample's position along the chord, clamped so that points
                        // beyond either end are measured to that end.
                        val t = ((y * chordY + x * chordX) / chordSq).coerceIn(0.0, 1.0)
                        maxOffset = max(maxOffset, hypot(x - chordX * t, y - t * chordY))
                    }
                }
            }
        }

        // The checks run in order, so a slow, nearly motionless window counts as noise first. For
        // example, net 20 m, path 21 m (straightness about 0.95), maxTurn 10° and maxOffset 3 m
        // give TRAFFIC_SLOW_MOVE; missing any threshold gives MANEUVER_LOW_SPEED.
        if (speed < 1.4f && net < 12.0 && path < 6.0) {
            return MotionClass.STATIONARY_NOISE
        }
        if (net >= 18.0 && maxTurn <= 15.0 && straightness >= 0.88 && maxOffset <= 6.0) {
            return MotionClass.TRAFFIC_SLOW_MOVE
        }
        return MotionClass.MANEUVER_LOW_SPEED
    }

    /**
     * Empties the window, whatever kind of entries it holds.
     */
    fun reset() {
        queue.clear()
    }

    fun evaluate(current: Double, expected: Double): Decision {
        val size = queue.size
        val forward = queue.filter { (it as Entry).right }.map { (it as Entry).absScale }
        val reverse = queue.filter { !(it as Entry).right }.map { (it as Entry).absScale }
        // Needs at least 50 entries; until then only the counts are reported.
        if (size < 50) {
            return Decision(CalibStep.NOT_READY, size, forward.size, reverse.size, null, null, null)
        }
        val values = queue.map { (it as Entry).absScale }
        val center = median(values)
        // relative median absolute deviation
        val spread = median(values.map { abs(it - center) }) / center
        // Entries spread more than 4 % around the median are too noisy to use, though the spread
        // is still reported.
        if (spread > 0.04) {
            return Decision(CalibStep.NOT_READY, size, forward.size, reverse.size, spread, null, null)
        }
        // Each direction needs 15 entries. Averaging the two medians weights both directions
        // equally, however unbalanced their counts are.
        if (forward.size >= 15 && reverse.size >= 15) {
            val estimate = (median(forward) + median(reverse)) / 2.0
            val ratio = estimate / expected
            // An estimate outside 0.8–1.25 times expected is REJECTED.
            if (!(ratio < 0.8) && !(ratio > 1.25)) {
                val delta = estimate - current
                // steps below 1 % are ignored, larger ones are capped at 2 %
                val next = if (abs(delta) < 0.01 * current) {
                    null
                } else {
                    val limit = 0.02 * current
                    current + delta.coerceIn(-limit, limit)
                }
                // Example: current 1.00 and estimate 1.05 give a delta of 0.05, capped to 0.02, so
                // the result is STEP to 1.02. An estimate of 1.005 is under the 1 % threshold and
                // gives HOLD.
                if (next != null) {
                    return Decision(CalibStep.STEP, size, forward.size, reverse.size, spread, estimate, next)
                }
                return Decision(CalibStep.HOLD, size, forward.size, reverse.size, spread, estimate, null)
            }
            return Decision(CalibStep.REJECTED, size, forward.size, reverse.size, spread, estimate, null)
        }
        return Decision(CalibStep.NOT_READY, size, forward.size, reverse.size, spread, null, null)
    }

    // Drops entries older than 14 days.
    fun prune(nowMs: Double) {
        // Stops at the first entry that is recent enough, so it relies on the queue being sorted
        // by tMs, as load leaves it.
        while (queue.isNotEmpty() && (queue.first() as Entry).tMs < nowMs - 1.2096E9) {
            queue.removeFirst()
        }
    }

    fun load(list: List<Entry>) {
        queue.clear()
        // Replaces the window with the list sorted oldest first, which prune depends on.
        for (entry in list.sortedBy { it.tMs }) {
            queue.addLast(entry)
        }
    }

    // Number of latest entries with the same sign and an offset of at least 1.5 m.
    fun consistentSignCount(): Int {
        var sign = 0
        var count = 0
        // Walks from newest to oldest and stops at the first offset under 1.5 m or the first
        // change of sign. For example, oldest to newest +2, −1.8, −2.5, −3 gives 3.
        for (entry in queue.asReversed()) {
            entry as CrossEntry
            if (abs(entry.crossMeters) < 1.5) break
            val entrySign = if (entry.crossMeters >= 0.0) 1 else -1
            if (sign == 0) sign = entrySign
            if (entrySign != sign) break
            count++
        }
        return count
    }

    fun lateralSum(nowMs: Long): Double {
        // Applies the same 30 s expiry as addLateral, so this call also removes old entries.
        while (queue.isNotEmpty() && nowMs - (queue.first() as CrossEntry).timeMs > 30000L) {
            queue.removeFirst()
        }
        var sum = 0.0
        for (entry in queue) {
            sum += (entry as CrossEntry).crossMeters
        }
        return sum
    }

    fun snapSpanM(): Double {
        // Fewer than two points have no span; the distance uses the displayed coordinates, not the
        // raw fixes.
        if (queue.size < 2) return 0.0
        val first = queue.first() as SnapPoint
        val last = queue.last() as SnapPoint
        return haversineM(first.lat, first.lon, last.lat, last.lon)
    }

    // Initial bearing from the first to the last snap point, once they are at least 40 m apart.
    fun snapBearingDeg(): Float? {
        if (queue.size >= 2) {
            val first = queue.first() as SnapPoint
            val last = queue.last() as SnapPoint
            // A span of exactly 40 m already yields a bearing; shorter spans return null.
            if (!(haversineM(first.lat, first.lon, last.lat, last.lon) < 40.0)) {
                val lat1 = Math.toRadians(first.lat)
                val lat2 = Math.toRadians(last.lat)
                val dLon = Math.toRadians(last.lon - first.lon)
                val y = sin(dLon) * cos(lat2)
                val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
                // atan2 yields −180..180°, which is shifted to 0..360°, so −90° becomes 270°.
                val bearing = Math.toDegrees(atan2(y, x)).toFloat()
                return if (bearing < 0f) bearing + 360f else bearing
            }
        }
        return null
    }

    companion object {
        private const val EARTH_RADIUS_M = 6.371E6

        /**
         * Great-circle distance on a sphere of radius EARTH_RADIUS_M, in the asin form; the
         * snap-point methods use it.
         */
        @JvmStatic
        fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * EARTH_RADIUS_M * asin(sqrt(a))
        }

        /**
         * The same distance in the atan2 form, used by classify.
         */
        @JvmStatic
        fun haversineAtan2M(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2.0)
            return atan2(sqrt(a), sqrt(1 - a)) * 2 * EARTH_RADIUS_M
        }
    }
}
