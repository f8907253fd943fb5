package app.tracking

import app.compass.MotionTracker
import app.device.model.TrackedLocation
import java.util.Locale

/**
 * Thinned track of the accepted fixes while the log is on: ServiceCallback kind 2 decides by motion
 * class and distance/time when a point is recorded; points go to the tracker log.
 */
class TrackRecorder {

    /** Record a point after [minDistance] metres or [maxInterval] ms, whichever comes first. */
    class Threshold(val minDistance: Double, val maxInterval: Long)

    val lock = Any()
    @Volatile var lastLatitude: Double? = null
    @Volatile var lastLongitude: Double? = null
    @Volatile var lastRecordMillis = 0L
    internal val motionClassifier = MotionTracker(0)
    @Volatile private var recording = false
    @Volatile var count = 0

    /** Follows the tracker log: a new log starts a new track. */
    fun update() {
        val on = LocationTracker.logEnabled
        if (on && !recording) {
            synchronized(lock) {
                lastLatitude = null
                lastLongitude = null
                lastRecordMillis = 0L
                count = 0
                motionClassifier.reset()
            }
        }
        recording = on
    }

    fun isRecording(): Boolean = recording

    fun record(now: Long, location: TrackedLocation, reason: String) {
        lastLatitude = location.latitude
        lastLongitude = location.longitude
        lastRecordMillis = now
        count++
        LocationTracker.writeLog(
            "TRK",
            String.format(
                Locale.US, "%d %.7f %.7f %.1f %.1f %.1f %s",
                location.time, location.latitude, location.longitude, location.accuracy, location.speed, location.bearing, reason
            )
        )
    }

    companion object {
        fun thresholdFor(motion: MotionClass, speed: Float): Threshold = when (motion) {
            MotionClass.STATIONARY_NOISE -> Threshold(Double.MAX_VALUE, 300_000L)
            MotionClass.TRAFFIC_SLOW_MOVE -> Threshold(10.0, 30_000L)
            MotionClass.MANEUVER_LOW_SPEED -> Threshold(3.0, 5_000L)
            // About one point a second at speed, at least every 5 m.
            MotionClass.NORMAL_MOVE -> Threshold(Math.max(5.0, speed.toDouble()), 10_000L)
        }
    }
}
