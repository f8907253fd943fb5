/*
 * Runs the car-source check on a created MainService and reads back what it stored in preferences.
 * With a StandInSensor installed, the check reports active and later sensor values reach
 * CarSensorHub. Without one, it reports failed and dead reckoning stops taking car speed. setUp
 * moves the clock past the boot wait and stores the source key before each test. tearDown clears
 * the hub, its registration flag and the installed sensor, since these live for the whole process
 * and would otherwise carry into the next test.
 */
package app.buffer

import app.prefs.PrefsNames
import app.tracking.CarSourceCheck
import com.ecarx.xui.adaptapi.car.sensor.StandInSensor
import kotlinx.coroutines.runBlocking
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

    /** Runs the check MainService launches at start, on a created service, and returns the stored status. */
    private fun runCheck(): String {
        val service = Robolectric.buildService(MainService::class.java).create().get()
        // runCheck is suspending, and runBlocking holds the test thread until it returns, so the
        // preferences read next already hold its result.
        runBlocking { CarSourceCheck(service).runCheck() }
        return prefs.getString("car_source_status", null) ?: "none"
    }

    @Test
    fun standInEcarxSourceDeliversSpeedAndGearToTheHubAndDeadReckoning() {
        val car = StandInSensor().also { StandInSensor.install(it) }
        assertEquals("active", runCheck())
        assertEquals("ecarx", prefs.getString("car_source_active", null))

        // These values arrive after the check, through the listener it registered: the first id's
        // value reaches speed as it is, and the second's reaches gear as an integer.
        car.setValue(1048832, 12.5f)
        car.setValue(1050880, 3f)
        assertEquals(12.5f, CarSensorHub.speed, 1e-4f)
        assertEquals(3, CarSensorHub.gear)
        // Dead reckoning takes car speed while the source is available and fresh.
        assertTrue(SensorSettings.useCarSpeed && CarSensorHub.isDataFresh())
    }

    @Test
    fun withoutAHeadUnitTheSourceIsReportedUnavailable() {
        // No StandInSensor is installed in this test, so the source cannot start.
        assertEquals("failed", runCheck())
        assertEquals("init_failed", prefs.getString("car_source_error", null))
        assertEquals("", prefs.getString("car_source_active", null))
        assertFalse(SensorSettings.useCarSpeed)
    }
}
