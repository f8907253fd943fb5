package app.tracking

import android.os.SystemClock
import app.buffer.CarInterfaceDetector
import app.buffer.HeadingTracker
import app.device.model.TrackedLocation
import app.gnss.FixMode

/**
 * Dead reckoning between fixes: each accepted fix anchors the position, and [extrapolate] carries
 * it on by the heading change the gyro integrated ([HeadingTracker.rawHeading]) and the distance
 * from the car speed ([HeadingTracker.sessionDistance]), or from the last fix's speed without a
 * car. [fixListener] takes every position that goes out.
 */
class DeadReckoningProvider {

    @Volatile private var currentStatus = ""
    val status: String get() = currentStatus

    var fixListener: (TrackedLocation) -> Unit = {}

    @Volatile private var anchor: TrackedLocation? = null
    private var latitude = 0.0
    private var longitude = 0.0
    private var bearing = 0.0
    private var stepHeading = 0.0
    private var stepDistance = 0.0
    private var stepElapsed = 0L

    fun setStatus(text: String) {
        currentStatus = text
    }

    @Synchronized
    fun pushLocation(fix: TrackedLocation) {
        anchor = fix
        latitude = fix.latitude
        longitude = fix.longitude
        bearing = fix.bearing.toDouble()
        stepHeading = HeadingTracker.rawHeading
        stepDistance = HeadingTracker.sessionDistance
        stepElapsed = SystemClock.elapsedRealtime()
        LocationTracker.onAcceptedFix(fix)
    }

    /** The position carried on to now, or null without an anchor or with DR off in the settings. */
    @Synchronized
    fun extrapolate(): TrackedLocation? {
        val fix = anchor ?: return null
        if (!LocationTracker.isSavedFlagSet() || !LocationTracker.isSettled) return null
        val now = SystemClock.elapsedRealtime()
        val dt = (now - stepElapsed) / 1000.0
        val turn = HeadingTracker.rawHeading - stepHeading
        val distance = if (CarInterfaceDetector.available) HeadingTracker.sessionDistance - stepDistance else fix.speed * dt
        stepHeading = HeadingTracker.rawHeading
        stepDistance = HeadingTracker.sessionDistance
        stepElapsed = now
        // The step goes along the mean heading of the interval.
        val course = Math.toRadians(bearing + turn / 2.0)
        val north = distance * Math.cos(course)
        val east = distance * Math.sin(course)
        latitude += Math.toDegrees(north / EARTH_RADIUS_M)
        longitude += Math.toDegrees(east / (EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude))))
        bearing = ((bearing + turn) % 360.0 + 360.0) % 360.0
        LocationTracker.lastValue += distance
        LocationTracker.trackingActive = true
        return fix.copyWith(
            latitude = latitude,
            longitude = longitude,
            bearing = bearing.toFloat(),
            time = System.currentTimeMillis(),
            source = FixMode.DR
        )
    }

    companion object {
        private const val EARTH_RADIUS_M = 6_371_000.0
    }
}
