package app.buffer

import android.content.Intent
import android.os.Looper
import app.prefs.PrefsNames
import com.ecarx.xui.adaptapi.car.sensor.StandInSensor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.velneno.hwgps.service.MainService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CarSourceCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PrefsNames.open(app)

    @Before
    fun setUp() {
        // The check waits until 20 s after boot.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        prefs.edit().putString("dr_speed_source", "ecarx").commit()
    }

    @After
    fun tearDown() {
        CarSensorHub.release()
        CarSensorHub.sensorsRegistered = false
        StandInSensor.install(null)
    }

    /** Starts the service as the start command does and waits for the car-source check it runs. */
    private fun startServiceAndAwaitCheck(): String {
        Robolectric.buildService(MainService::class.java, Intent(MainService.ACTION_START)).create().startCommand(0, 1)
        // The check runs on a background dispatcher; Robolectric's clocks stand still, so count tries.
        repeat(500) {
            if (prefs.getString("car_source_status", null) != null) return@repeat
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return prefs.getString("car_source_status", null) ?: "none"
    }

    @Test
    fun standInEcarxSourceDeliversSpeedAndGearToTheHubAndDeadReckoning() {
        val car = StandInSensor().also { StandInSensor.install(it) }
        assertEquals("active", startServiceAndAwaitCheck())
        assertEquals("ecarx", prefs.getString("car_source_active", null))

        car.setValue(1048832, 12.5f)
        car.setValue(1050880, 3f)
        assertEquals(12.5f, CarSensorHub.speed, 1e-4f)
        assertEquals(3, CarSensorHub.gear)
        // Dead reckoning takes car speed while the source is available and fresh.
        assertTrue(SensorSettings.useCarSpeed && CarSensorHub.isDataFresh())
    }

    @Test
    fun withoutAHeadUnitTheSourceIsReportedUnavailable() {
        assertEquals("failed", startServiceAndAwaitCheck())
        assertEquals("init_failed", prefs.getString("car_source_error", null))
        assertEquals("", prefs.getString("car_source_active", null))
        assertFalse(SensorSettings.useCarSpeed)
    }
}
