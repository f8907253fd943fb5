package app.tracking

import android.os.SystemClock
import app.buffer.CarInterfaceDetector
import app.buffer.HeadingTracker
import app.device.model.TrackedLocation
import app.gnss.FixMode

/**
 * Dead reckoning between fixes from LocationTracker's anchor (an accepted fix, a fix snapped by map
 * matching or a position typed in): [extrapolate] carries it on by the heading change the gyro
 * integrated ([HeadingTracker.rawHeading]) and the distance from the car speed
 * ([HeadingTracker.sessionDistance]), or from the last fix's speed without a car. [fixListener]
 * takes every position that goes out.
 */
class DeadReckoningProvider {

    @Volatile private var currentStatus = ""
    val status: String get() = currentStatus

    var fixListener: (TrackedLocation) -> Unit = {}

    // The last fix pushed (its speed and fields go out with each position).
    @Volatile private var anchor: TrackedLocation? = null
    // The way travelled since LocationTracker's anchor (m north, m east) and the bearing now.
    private var north = 0.0
    private var east = 0.0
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
        stepElapsed = SystemClock.elapsedRealtime()
        LocationTracker.onAcceptedFix(fix)
    }

    /** The dead-reckoned position and bearing now, or null before LocationTracker has an anchor. */
    @Synchronized
    fun current(): Triple<Double, Double, Float>? {
        if (!LocationTracker.isSettled) return null
        // Nothing travelled since the anchor was set: start from it.
        if (LocationTracker.lastValue == 0.0) {
            north = 0.0
            east = 0.0
            bearing = LocationTracker.headYaw
            stepHeading = LocationTracker.baseTimestamp
            stepDistance = LocationTracker.baseAltitude
        }
        return position()
    }

    private fun position(): Triple<Double, Double, Float> {
        val latitude = LocationTracker.anchorLatitude + Math.toDegrees(north / EARTH_RADIUS_M)
        val longitude = LocationTracker.anchorLongitude + Math.toDegrees(east / (EARTH_RADIUS_M * Math.cos(Math.toRadians(latitude))))
        return Triple(latitude, longitude, bearing.toFloat())
    }

    /** The position carried on to now, or null without an anchor or with DR off in the settings. */
    @Synchronized
    fun extrapolate(): TrackedLocation? {
        val fix = anchor ?: return null
        if (!LocationTracker.isSavedFlagSet() || current() == null) return null
        val now = SystemClock.elapsedRealtime()
        val dt = (now - stepElapsed) / 1000.0
        val turn = HeadingTracker.rawHeading - stepHeading
        val distance = if (CarInterfaceDetector.available) HeadingTracker.sessionDistance - stepDistance else fix.speed * dt
        stepHeading = HeadingTracker.rawHeading
        stepDistance = HeadingTracker.sessionDistance
        stepElapsed = now
        // The step goes along the mean heading of the interval.
        val course = Math.toRadians(bearing + turn / 2.0)
        north += distance * Math.cos(course)
        east += distance * Math.sin(course)
        bearing = ((bearing + turn) % 360.0 + 360.0) % 360.0
        LocationTracker.lastValue += distance
        LocationTracker.trackingActive = true
        val (latitude, longitude, heading) = position()
        return fix.copyWith(
            latitude = latitude,
            longitude = longitude,
            bearing = heading,
            time = System.currentTimeMillis(),
            source = FixMode.DR
        )
    }

    companion object {
        private const val EARTH_RADIUS_M = 6_371_000.0
    }
}
