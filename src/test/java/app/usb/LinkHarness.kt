package app.usb

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import app.network.ApiProvider
import app.setup.DeviceHelper
import app.sync.FixStatus
import app.tracking.AppContextHolder
import app.tracking.LocationTracker
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager
import org.velneno.hwgps.service.MainService

/** Starts the service for a receiver source the way the settings choose it, and waits on it. */
internal object LinkHarness {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /**
     * The service started by its start command with [mode] as the chosen source. Every address
     * the links call on their own (server, assist sources, time probes) points at [server], a
     * local address (by default one where nothing listens).
     */
    fun startService(mode: String, server: String = "http://127.0.0.1:9"): MainService {
        AppContextHolder.context = app
        // A server time remembered by an earlier test was anchored on Robolectric's clock, which restarts.
        NetworkTimeSource.epochAnchorMillis = 0L
        DeviceHelper.putPrefString(app, ApiProvider.KEY_BASE_URL, server)
        DeviceHelper.putPrefString(app, "assist_url_yos", "$server/assist")
        DeviceHelper.putPrefString(app, "assist_ydisk_api_url", "$server/ydisk/download")
        DeviceHelper.putPrefString(app, "time_http_urls", "$server/")
        DeviceHelper.putPrefString(app, "time_ntp_hosts", "127.0.0.1")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        DeviceHelper.putPrefString(app, MainService.PREF_DEVICE_MODE, mode)
        val service = Robolectric.buildService(MainService::class.java, Intent(MainService.ACTION_START))
            .create().startCommand(0, 1).get()
        idle()
        return service
    }

    fun stop(service: MainService) {
        service.stopAll()
        LocationTracker.resetState()
        FixStatus.mock = false
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun await(what: String, timeoutMs: Long = 10_000L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    fun androidLocation(): Location? =
        app.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER)

    /** Android's location and LocationTracker both hold [lat], [lon]. */
    fun arrived(lat: Double, lon: Double): Boolean {
        val location = androidLocation() ?: return false
        return Math.abs(location.latitude - lat) < 1e-6 && Math.abs(location.longitude - lon) < 1e-6 &&
            Math.abs(LocationTracker.anchorLatitude - lat) < 1e-6
    }
}

/**
 * Robolectric keeps no location set on a test provider; this shadow (robolectric.properties)
 * hands it to its simulated provider, where getLastKnownLocation reads it.
 */
@Implements(LocationManager::class)
class TestProviderShadow : ShadowLocationManager() {
    @Implementation
    protected fun setTestProviderLocation(provider: String, location: Location) = simulateLocation(location)
}
