/*
 * Robolectric tests pass TrackedLocation fixes into MainService through a session built on
 * GpsSessionBase. They check three places a fix can come out: the GPS provider's last known
 * location, the service's eventFlow (collected into out) and the static tracker state.
 * Instrumenting app.buffer makes its wall-clock reads follow ShadowSystemClock, so advancing that
 * clock plays out gaps without real waiting. setUp keeps an order: the permission is granted
 * before the service is created, and the collector is started before the session is attached.
 * tearDown resets every static the tests touch, because those objects outlive each test.
 */
package org.velneno.hwgps.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.buffer.CarInterfaceDetector
import app.buffer.CarSensorHub
import app.buffer.HeadingTracker
import app.buffer.Units
import app.buffer.YawAxis
import app.connection.ConnectionType
import app.device.DeviceMessageHandler
import app.device.model.BaseFix
import app.device.model.CarEvent
import app.device.model.DeviceInfo
import app.device.model.TrackedLocation
import app.gnss.ActiveState
import app.gnss.FixMode
import app.phone.ObservationKind
import app.phone.PhoneHubs
import app.phone.PhoneObservation
import app.phone.RecordEmitter
import app.settings.SummaryFragment
import app.setup.DeviceHelper
import app.tracking.FixPhase
import app.tracking.GattEvent
import app.tracking.GpsSessionBase
import app.tracking.LocationTracker
import app.tracking.SpoofDetector
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** A fix handed to the service the way a receiver session hands it, through to Android's location. */
// app.buffer reads the wall clock; instrumented, it runs on the clock the test advances.
@Config(instrumentedPackages = ["app.buffer"])
@RunWith(RobolectricTestRunner::class)
class MainServicePathTest {

    /** The session's own entry point (processEvent) with no link behind it. */
    private class Session(svc: MainService) : GpsSessionBase(svc.fixLiveData, svc.statusFlow, svc.deadReckoning) {
        /**
         * The link-facing members do nothing. The tests use only processEvent, which Session
         * inherits.
         */
        override fun stop() {}
        override suspend fun refresh() {}
        override suspend fun executeCommand(command: CarEvent) {}
        override fun handleRequest(request: GattEvent) {}
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var service: MainService
    private lateinit var session: Session
    /**
     * Holds every item eventFlow emits, appended by the collector launched in setUp.
     */
    private val out = mutableListOf<BaseFix>()
    /**
     * This is the base position. A latitude step of 0.018° is about 2 km, 0.045° about 5 km, and
     * 0.01° about 1.1 km.
     */
    private val lat0 = 55.75
    private val lon0 = 37.62

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // startCommand(0, 1) delivers the start intent with no flags and start id 1.
        service = Robolectric.buildService(MainService::class.java, Intent()).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        service.scope.launch { service.eventFlow.collect { out += it } }
        session = Session(service)
        service.attachSession(session, ConnectionType.WIFI)
    }

    @After
    fun tearDown() {
        service.stopAll()
        CarInterfaceDetector.available = false
        CarSensorHub.speed = 0f
        SpoofDetector.setEnabled(false)
        PhoneHubs.hub.cache.clear()
        LocationTracker.resetState()
        HeadingTracker.reset()
    }

    /**
     * Only latitude, time, speed and bearing vary. Longitude is always lon0, and every other
     * argument is fixed.
     */
    private fun fix(lat: Double, t: Long, speed: Float = 0f, bearing: Float = 90f) = TrackedLocation(
        lat, lon0, 5f, bearing, speed, t, true, FixMode.D3, 0f, ActiveState.ACTIVE, 12,
        ConnectionType.WIFI, DeviceInfo("test", "fix"), 0, false
    )

    /**
     * Returns null until something has been set for the GPS provider.
     */
    private fun androidLocation() =
        app.getSystemService(LocationManager::class.java).getLastKnownLocation(LocationManager.GPS_PROVIDER)

    private fun hand(fix: TrackedLocation) {
        session.processEvent(fix)
        // Runs whatever processing posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun acceptedFixComesOutAsAndroidLocationAndInTheFlows() {
        // The fix is stamped with the current time so it is fresh.
        val t = System.currentTimeMillis()
        hand(fix(lat0, t, speed = 8f))

        val location = androidLocation()!!
        assertEquals(lat0, location.latitude, 1e-9)
        assertEquals(lon0, location.longitude, 1e-9)
        assertEquals(8f, location.speed, 1e-6f)
        assertTrue(out.any { it is TrackedLocation && it.latitude == lat0 })
        assertEquals("fixed", service.uiStateFlow.value.fixState)
        assertEquals(lat0, LocationTracker.anchorLatitude, 1e-9)
    }

    @Test
    fun fixTheAntiSpoofRulesRejectIsNotPassedOn() {
        // In a car with a fresh speed, the trust check's decision decides.
        CarInterfaceDetector.available = true
        SpoofDetector.setEnabled(true)
        val t0 = System.currentTimeMillis()
        // Three fixes at one spot, 1 s apart and each with a fresh gear update, give the check an
        // accepted history before the jump.
        for (i in 0..2) {
            HeadingTracker.lastGearUpdate = System.currentTimeMillis()
            hand(fix(lat0, t0 + i * 1000L))
        }
        assertEquals(lat0, androidLocation()!!.latitude, 1e-9)
        // Cleared so that the check below sees only what the jump emits.
        out.clear()

        // 2 km in one second: a jump the trust check distrusts.
        HeadingTracker.lastGearUpdate = System.currentTimeMillis()
        // 0.018° of latitude is about 2.0 km, covered in 1000 ms, which is roughly 2000 m/s.
        hand(fix(lat0 + 0.018, t0 + 3000L))

        // Android still holds the last accepted latitude, so the rejected fix never reached the
        // provider.
        assertEquals(lat0, androidLocation()!!.latitude, 1e-9)
        assertTrue(out.none { it is TrackedLocation })
        assertEquals(FixPhase.SAFE_MODE, LocationTracker.mode)
    }

    @Test
    fun deadReckoningCarriesThePositionThroughAGapFromGyroAndSpeed() {
        DeviceHelper.putPrefBoolean(app, "dr_enabled", true)
        val sensors = app.getSystemService(SensorManager::class.java)
        // The gyro is added before registerSensors so that the tracker can find it.
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sensors).addSensor(gyro)
        service.sensorTracker.registerSensors()
        // Every heading setting is pinned, so values left by other tests can't change how the gyro
        // samples are read.
        HeadingTracker.axisMode = YawAxis.Z
        HeadingTracker.angleUnit = Units.RADIANS
        HeadingTracker.inverted = false
        HeadingTracker.yawScale = 1f
        HeadingTracker.speedScale = 1f
        HeadingTracker.offsetX = 0f; HeadingTracker.offsetY = 0f; HeadingTracker.offsetZ = 0f
        CarInterfaceDetector.available = true

        // Heading east at 10 m/s, then the fixes stop.
        hand(fix(lat0, System.currentTimeMillis(), speed = 10f, bearing = 90f))
        CarSensorHub.speed = 10f
        // Two seconds of a right turn at 45°/s (the gyro reads -π/4 rad/s about Z).
        for (i in 0 until 40) {
            // Moves the clock that the instrumented app.buffer code reads, in place of real time
            // passing between samples.
            ShadowSystemClock.advanceBy(Duration.ofMillis(50))
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(0f, 0f, (-Math.PI / 4).toFloat())).build()
            )
        }
        // Called directly, so the test decides when the emitter runs after the gap.
        service.fixEmitter.emitExternalFix()
        shadowOf(Looper.getMainLooper()).idle()

        val dr = out.filterIsInstance<TrackedLocation>().last()
        assertEquals(FixMode.DR, dr.source)
        // About 20 m travelled while turning from 90° to 180°: south-east of the last fix.
        assertEquals(180f, dr.bearing, 5f)
        assertTrue(dr.latitude < lat0)
        assertTrue(dr.longitude > lon0)
        val location = androidLocation()!!
        assertEquals(dr.latitude, location.latitude, 1e-9)
        // At least 1e-7° from the last real fix, so the carried position was pushed to Android.
        assertNotEquals(lat0, location.latitude, 1e-7)
        // A second on, the next tick carries it again: its own output leaves the gap open.
        val carried = out.size
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        service.fixEmitter.emitExternalFix()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(out.size > carried)
    }

    @Test
    fun aFixFarFromThePhoneCompanionsPositionTripsThePhoneCheck() {
        CarInterfaceDetector.available = true
        SpoofDetector.setEnabled(true)
        // The phone companion's GPS fix, as the poller hands it to the hub.
        fun phoneAt(lat: Double) = runBlocking {
            flowOf(PhoneObservation(kind = ObservationKind.GPS, lat = lat, lon = lon0, accuracyM = 10.0, capturedAtUnixMs = null,
                ageMs = 0L, receivedAtHuElapsedMs = SystemClock.elapsedRealtime(), isMock = null, hasSpeed = null, speedMps = null,
                speedAccuracyMps = null, hasBearing = null, bearingDeg = null, bearingAccuracyDeg = null, netSource = null,
                wifis = null, cells = null, sourceHints = null, sky = null)).collect(RecordEmitter(PhoneHubs.hub))
        }
        fun handAt(t: Long): List<Any?> {
            HeadingTracker.lastGearUpdate = System.currentTimeMillis()
            hand(fix(lat0, t))
            // The !! requires that handing the fix ran a speed check.
            return SpoofDetector.lastSpeedCheck!!.reasons
        }
        val t0 = System.currentTimeMillis()
        phoneAt(lat0)
        // Three fixes with the phone at the same spot; only the last check's reasons are kept.
        val near = (0..2).map { handAt(t0 + it * 1000L) }.last()
        // The phone now reports itself 5 km away; the same fix is judged by the phone check.
        phoneAt(lat0 + 0.045)
        val far = handAt(t0 + 3000L)
        // Passes when the far check gives at least one reason the near check did not.
        assertFalse(near.containsAll(far))
    }

    @Test
    fun deadReckoningStartsFromAPositionTypedIn() {
        DeviceHelper.putPrefBoolean(app, "dr_enabled", true)
        // One real fix comes first, so dead reckoning has a position to start from.
        hand(fix(lat0, System.currentTimeMillis()))
        // "Найти меня" on the status page hands the typed position on; then the fixes stop.
        DeviceMessageHandler(SummaryFragment(), 1)(lat0 + 0.01, lon0 + 0.01)
        // Two seconds pass with no fix.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        service.fixEmitter.emitExternalFix()
        shadowOf(Looper.getMainLooper()).idle()

        val location = androidLocation()!!
        // Android gets the typed position within 1e-6° (about 0.1 m), not the last fix about 1.1
        // km away.
        assertEquals(lat0 + 0.01, location.latitude, 1e-6)
        assertEquals(lon0 + 0.01, location.longitude, 1e-6)
    }
}
