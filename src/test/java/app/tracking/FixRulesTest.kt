/*
 * Exercises the rules the fix path relies on. Acceptance goes through ServiceCallback built with
 * 3, trust states through SpoofDetector with LocationTracker's safe mode, gyroscope bias through
 * SensorProcessor into HeadingTracker, and filter updates through ServiceCallback built with 2.
 * HeadingTracker, CarInterfaceDetector, SpoofDetector and LocationTracker keep state that outlives
 * a test, so setUp and tearDown put it back. The gyro test moves time with ShadowSystemClock,
 * which reaches app.buffer only because that package is instrumented.
 */
package app.tracking

import android.content.Context
import android.hardware.Sensor
import app.buffer.CarInterfaceDetector
import app.buffer.HeadingTracker
import app.buffer.SensorProcessor
import app.buffer.YawAxis
import app.connection.ConnectionType
import app.device.model.DeviceInfo
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.gnss.FixMode
import app.setup.DeviceHelper
import app.sources.TrustState
import app.strings.StringDecoder
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.velneno.hwgps.service.MainService
import java.time.Duration

/** The rules the fix path rests on: accept/reject, trust states, gyro calibration, EKF update. */
// app.buffer reads the wall clock; instrumented, it runs on the clock the test advances.
@Config(instrumentedPackages = ["app.buffer"])
@RunWith(RobolectricTestRunner::class)
class FixRulesTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * One MainService built by Robolectric per test gives both the acceptance callback and the
     * sensor tracker's filter.
     */
    private val service: MainService = Robolectric.buildService(MainService::class.java).create().get()
    private val lat0 = 55.75
    private val lon0 = 37.62

    @Before
    fun setUp() {
        HeadingTracker.reset()
        CarInterfaceDetector.available = false
        HeadingTracker.recalculated = false
        HeadingTracker.editingKept = false
        HeadingTracker.offsetX = 0f; HeadingTracker.offsetY = 0f; HeadingTracker.offsetZ = 0f
    }

    @After
    fun tearDown() {
        CarInterfaceDetector.available = false
        SpoofDetector.setEnabled(false)
        LocationTracker.resetState()
        HeadingTracker.reset()
        HeadingTracker.recalculated = false
        HeadingTracker.offsetZ = 0f
    }

    /**
     * By default this builds an active 3D USB fix at lat0/lon0 with 5 m accuracy, no speed and a
     * 90° bearing. The time defaults to the moment of the call.
     */
    private fun fix(
        lat: Double = lat0, lon: Double = lon0, t: Long = System.currentTimeMillis(), accuracy: Float = 5f,
        speed: Float = 0f, bearing: Float = 90f, kind: ConnectionType = ConnectionType.USB
    ) = TrackedLocation(lat, lon, accuracy, bearing, speed, t, true, FixMode.D3, 0f, ActiveState.ACTIVE, 12, kind, DeviceInfo("t", "s"), 0, false)

    /**
     * The callback's result is cast to Boolean, so an answer of any other type throws here and
     * does not count as a rejection.
     */
    private fun accepted(f: TrackedLocation) = ServiceCallback(service, 3).invoke(f) as Boolean

    @Test
    fun acceptRejectFollowsTheAccuracyAndWifiSpeedLimits() {
        // The limit is stored as the text "10". 15 m accuracy is refused and 5 m is accepted,
        // which puts the bound between the two.
        DeviceHelper.putPrefString(app, StringDecoder.decode(-8854902704350706627L), "10")
        assertFalse(accepted(fix(accuracy = 15f)))
        assertTrue(accepted(fix(accuracy = 5f)))

        // 50 km/h for Wi-Fi fixes: 20 m/s is 72 km/h; other sources are not limited.
        DeviceHelper.putPrefString(app, StringDecoder.decode(-8854902910509136835L), "50")
        assertFalse(accepted(fix(speed = 20f, kind = ConnectionType.WIFI)))
        assertTrue(accepted(fix(speed = 10f, kind = ConnectionType.WIFI)))
        assertTrue(accepted(fix(speed = 20f, kind = ConnectionType.USB)))
    }

    @Test
    fun trustStatesDriveTheSpoofClassAndSafeMode() {
        // The car interface and the spoof check are both switched on here, and tearDown switches
        // both off again.
        CarInterfaceDetector.available = true
        SpoofDetector.setEnabled(true)
        val t0 = System.currentTimeMillis()
        fun check(f: TrackedLocation): TrustState {
            // lastGearUpdate is refreshed to now before every fix, so each fix is processed with a
            // current gear update.
            HeadingTracker.lastGearUpdate = System.currentTimeMillis()
            return SpoofDetector.processFix(f, true).state
        }
        // The first fix gives INIT. After fixes at +1 s and +2 s at the same place the state is
        // TRUSTED.
        assertEquals(TrustState.INIT, check(fix(t = t0)))
        check(fix(t = t0 + 1000))
        assertEquals(TrustState.TRUSTED, check(fix(t = t0 + 2000)))
        assertEquals(FixClass.OK, SpoofDetector.classifyFix(100))
        assertEquals(LastLocation::class, SpoofDetector.currentFix()!!::class)

        // 0.018° of latitude times 111 195 m per degree is about 2 km, reached one second after
        // the last fix, so the state turns UNTRUSTED.
        assertEquals(TrustState.UNTRUSTED, check(fix(lat = lat0 + 0.018, t = t0 + 3000)))
        assertEquals(FixClass.SPOOFED, SpoofDetector.classifyFix(100))
        // A rejection with UNTRUSTED switches LocationTracker to SAFE_MODE, and one safe-mode
        // iteration does not leave it.
        LocationTracker.onRejectedFix(TrustState.UNTRUSTED)
        assertEquals(FixPhase.SAFE_MODE, LocationTracker.mode)
        LocationTracker.processSafeModeIteration()
        assertEquals(FixPhase.SAFE_MODE, LocationTracker.mode)

        // Switching the check off and on starts it afresh.
        SpoofDetector.setEnabled(false)
        SpoofDetector.setEnabled(true)
        assertEquals(TrustState.INIT, check(fix(t = t0 + 4000)))
    }

    @Test
    fun gyroBiasIsCalibratedAtRestThenMovedHalfwayOnRecalibration() {
        val processor = SensorProcessor()
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        HeadingTracker.axisMode = YawAxis.Z
        // Each sample advances the clock by 50 ms, so 140 samples cover 7 s: 40 samples (2 s) to
        // settle and then the 100 the comment below counts.
        fun rest(z: Float, samples: Int) {
            repeat(samples) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(50))
                processor.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(0f, 0f, z)).build())
            }
        }
        // 2 s to settle, then 100 samples.
        rest(0.02f, 140)
        // All readings at rest are 0.02, so their mean 0.02 becomes offsetZ, and calibrationState
        // 1 marks the first calibration.
        assertTrue(HeadingTracker.recalculated)
        assertEquals(1, HeadingTracker.calibrationState)
        assertEquals(0.02f, HeadingTracker.offsetZ, 1e-6f)

        // More than 30 s later a new mean moves the bias halfway.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        rest(0.04f, 100)
        assertEquals(2, HeadingTracker.calibrationState)
        // Halfway from the old bias 0.02 to the new mean 0.04 gives 0.03, and calibrationState
        // moves to 2.
        assertEquals(0.03f, HeadingTracker.offsetZ, 1e-6f)
    }

    @Test
    fun ekfUpdatePullsTheStateToTheFixAndTrustsALargeHeadingChange() {
        val filter = service.sensorTracker.filter
        val update = ServiceCallback(service, 2)
        // Index 1 of the state is the north position. Its variance is read before any update so
        // the shrink can be checked.
        val northVariance = filter.covariance[1][1]
        // The first update sets the origin at the fix itself, so north is 0 and its variance drops
        // below the starting value.
        update.invoke(fix(bearing = 90f))
        assertTrue(filter.originSet)
        assertEquals(0.0, filter.state[1], 1e-9)
        assertTrue(filter.covariance[1][1] < northVariance)

        // 10 m north: the state moves toward it.
        update.invoke(fix(lat = lat0 + 10.0 / 111_195.0, bearing = 90f))
        // 10 / 111 195 degrees is 10 m. The updated north value lies between the prior 0 and the
        // measured 10, at most reaching 10.
        assertTrue(filter.state[1] > 0.0 && filter.state[1] <= 10.0)

        // A bearing 90° off the state heading raises its variance first, so the fix wins.
        update.invoke(fix(lat = lat0 + 10.0 / 111_195.0, bearing = 180f))
        // Index 8 is the heading in radians: a bearing of 180° is π.
        assertEquals(Math.PI, filter.state[8], 0.1)

        // Predict: one second at 10 m/s southwards.
        val north = filter.state[1]
        filter.predict(1.0, 0.0, 10.0)
        // Predicting one second at 10 m/s southwards lowers north by 10 m, within 0.5 m.
        assertEquals(north - 10.0, filter.state[1], 0.5)

        // Across north the heading goes the short way: 350° then 10° turns it on past 2π.
        update.invoke(fix(lat = lat0 + 10.0 / 111_195.0, bearing = 350f))
        update.invoke(fix(lat = lat0 + 10.0 / 111_195.0, bearing = 10f))
        // 350° is 6.11 rad. Taking 10° the short way gives 2π + 0.17 ≈ 6.46 rad rather than 0.17,
        // so the heading ends above 2π − 0.1.
        assertTrue(filter.state[8] > 2 * Math.PI - 0.1)
    }
}
