/*
 * Checks how each vendor interface turns its raw values into CarSensorHub's speed and drive state:
 * string values, wheel speeds from a bound adaptor, sensor listener callbacks, and car property
 * events. FakeCarPropertyValue and FakeCarManager give the reflective readers objects with the
 * members they look up. Every path writes into the same process-wide hub and interface objects.
 * For that reason, tearDown restores the profile, the poll flag and the manager, and releases the
 * adaptor after each test.
 */
package app.buffer

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.ecarx.xui.adaptapi.car.sensor.ISensor
import headunit.HarmanAdaptorStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** A VHAL property value as CarPropertyInterface reads it by reflection. */
class FakeCarPropertyValue(val propertyId: Int, val value: Any)

/** A car property manager as readProperty calls it by reflection. */
class FakeCarManager(private val value: Float) {
    /**
     * Returns the same value for every property id and area, so whatever the poll asks for comes
     * back as this number.
     */
    fun getFloatProperty(id: Int, area: Int) = value
}

@RunWith(RobolectricTestRunner::class)
class VendorMappingTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        VendorAdaptor.release(app)
        CarPropertyInterface.profile = VendorKind.HAVAL
        CarPropertyInterface.geelyPollActive = false
        CarPropertyInterface.carManager = null
    }

    @Test
    fun gwmValuesMapToSpeedAndDriveState() {
        // A leading space and a comma decimal point are accepted: 36,0 km/h / 3.6 = 10 m/s.
        GwmAdapterInterface.dispatchValue("car.basic.vehicle_speed", " 36,0")
        assertEquals(10f, CarSensorHub.speed, 1e-4f)
        GwmAdapterInterface.dispatchValue("car.basic.gear_status", "3")
        assertEquals(CarSourceKind.PARK, CarSensorHub.lastStatus)
        GwmAdapterInterface.dispatchValue("car.basic.gear_status", "4")
        assertEquals(CarSourceKind.DRIVE, CarSensorHub.lastStatus)
        // Other shifter states and unparseable values are not reported.
        GwmAdapterInterface.dispatchValue("car.basic.gear_status", "5")
        GwmAdapterInterface.dispatchValue("car.basic.vehicle_speed", "n/a")
        assertEquals(CarSourceKind.DRIVE, CarSensorHub.lastStatus)
        assertEquals(10f, CarSensorHub.speed, 1e-4f)
    }

    @Test
    fun harmanWheelSpeedsAreAveragedThroughTheBoundAdaptor() {
        val adaptor = HarmanAdaptorStandIn()
        val component = ComponentName("com.harman.carvendoradaptor", "com.harman.carvendoradaptor.CarVendorAdaptorService")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, adaptor)
        // bind only starts the binding; the adaptor is connected once the main looper idles, and
        // only after that do emitted values reach the hub.
        assertTrue(VendorAdaptor.bind(app))
        shadowOf(Looper.getMainLooper()).idle()

        // raw x 0.0625 = km/h, averaged over the wheels; 4801 and up are rejected.
        adaptor.emit(557842836, 640)
        adaptor.emit(557842838, 704)
        adaptor.emit(557842840, 4801)
        // 640 and 704 are kept and 4801 is dropped, so the mean is 672; 672 × 0.0625 = 42 km/h,
        // and 42 / 3.6 = 11.67 m/s.
        assertEquals(672 * 0.0625f / 3.6f, CarSensorHub.speed, 1e-4f)
    }

    @Test
    fun ecarxAndVhalEventsMapToSpeedAndGear() {
        // CarCallbackHandler is driven here as a reflective listener: invoke receives the listener
        // interface's Method and its arguments, with a null proxy.
        val fx11 = CarCallbackHandler(1)
        val listener = ISensor.ISensorListener::class.java
        // This value reaches the hub's speed unchanged, as 10.
        fx11.invoke(null, listener.getMethod("onSensorValueChanged", Int::class.java, Float::class.java), arrayOf(0x100100, 10f))
        assertEquals(10f, CarSensorHub.speed, 1e-4f)
        assertEquals("37", CarSensorHub.displaySpeed)
        fx11.invoke(null, listener.getMethod("onSensorEventChanged", Int::class.java, Int::class.java), arrayOf(0x200200, 0x200240))
        assertEquals(CarSourceKind.REVERSE, CarSensorHub.lastStatus)

        // The property events below are read under the GEELY_ANDROID_CAR profile; tearDown sets
        // the profile back to HAVAL.
        CarPropertyInterface.profile = VendorKind.GEELY_ANDROID_CAR
        CarPropertyInterface.onPropertyEvent(FakeCarPropertyValue(289408001, 4))
        assertEquals(CarSourceKind.FORWARD, CarSensorHub.lastStatus)
        // This event's value goes to the hub unchanged, as 12, with no km/h conversion.
        CarPropertyInterface.onPropertyEvent(FakeCarPropertyValue(291504648, 12f))
        assertEquals(12f, CarSensorHub.speed, 1e-4f)
        // PERF speed (km/h) is dropped while the display speed is fresh.
        CarPropertyInterface.onPropertyEvent(FakeCarPropertyValue(291504647, 72f))
        assertEquals(12f, CarSensorHub.speed, 1e-4f)
        // Once display speed is over 2 s old, the poll reads PERF speed, in km/h as well.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // The fake manager answers 72 for whatever property the poll reads, and geelyPollActive is
        // set as it is while polling runs; 72 km/h / 3.6 gives 20 m/s.
        CarPropertyInterface.carManager = FakeCarManager(72f)
        CarPropertyInterface.geelyPollActive = true
        CarPropertyInterface.geelyPollTask.run()
        assertEquals(20f, CarSensorHub.speed, 1e-4f)
    }
}
