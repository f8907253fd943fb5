package app.tracking

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.device.model.TrackedLocation
import app.gnss.FixMode
import app.log.Logger
import org.velneno.hwgps.service.MainService

/**
 * The way out to Android: each position goes to the GPS test provider and to MainService's flows.
 * [emitExternalFix] runs once a second (PollingLoop2) and lets dead reckoning fill a gap.
 */
class FixEmitter(private val service: MainService) {

    private val locationManager: LocationManager? = service.getSystemService(LocationManager::class.java)
    @Volatile private var providerReady = false
    @Volatile var lastEmitElapsed = 0L
        private set

    /** Positions are carried by DR once the fixes have stopped this long. */
    private val gapMs = 1_500L

    /** Adds the GPS test provider; fails (and is retried) while the app is not the mock-location app. */
    private fun ensureProvider(): Boolean {
        if (providerReady) return true
        val lm = locationManager ?: return false
        return try {
            lm.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, 1, 1)
            lm.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
            providerReady = true
            true
        } catch (e: SecurityException) {
            Logger.instance.warn("FixEmitter: mock location not allowed: %s", e.message)
            false
        }
    }

    fun emit(fix: TrackedLocation, extrapolated: Boolean = false) {
        // Dead reckoning's own positions leave the stamp alone, so they fill a gap every tick.
        if (!extrapolated) lastEmitElapsed = SystemClock.elapsedRealtime()
        if (ensureProvider()) {
            val location = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = fix.latitude
                longitude = fix.longitude
                accuracy = fix.accuracy
                bearing = fix.bearing
                speed = fix.speed
                time = if (fix.time > 0L) fix.time else System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            try {
                locationManager?.setTestProviderLocation(LocationManager.GPS_PROVIDER, location)
            } catch (e: Exception) {
                Logger.instance.warn(e, "FixEmitter: setTestProviderLocation failed")
                providerReady = false
            }
        }
        MainService.lastFixTime = System.currentTimeMillis()
        StartupTimeline.markShown()
        if (fix.source == FixMode.DR) LocationTracker.onOutput(fix)
        service.onFixOut(fix)
    }

    fun emitExternalFix() {
        if (lastEmitElapsed == 0L || SystemClock.elapsedRealtime() - lastEmitElapsed < gapMs) return
        val fix = service.deadReckoning.extrapolate() ?: return
        emit(fix, true)
    }

    fun release() {
        if (!providerReady) return
        try {
            locationManager?.removeTestProvider(LocationManager.GPS_PROVIDER)
        } catch (_: Exception) {
        }
        providerReady = false
    }
}
