package app.usb

import app.device.model.PagedList
import app.device.model.PathStyle
import app.device.model.TrackedLocation
import app.tracking.ApiRoute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.velneno.hwgps.service.MainService
import receiver.ReceiverStandIn
import receiver.ReceiverStandIn.Position

/** The receiver over Wi-Fi: UDP records (ParkSensorService) and JSON posts (NetworkTimeService). */
@RunWith(RobolectricTestRunner::class)
class WifiLinkTest {
    private val receiver = ReceiverStandIn()
    private var service: MainService? = null

    @After
    fun tearDown() {
        service?.let { LinkHarness.stop(it) }
    }

    @Test
    fun udpRecordBecomesTheAndroidLocation() {
        service = LinkHarness.startService("WIFI")
        val position = Position(55.7558, 37.6173, speedMps = 2f)
        // The session listens in one-second turns, so the record is sent until one is taken.
        LinkHarness.await("udp fix") {
            receiver.sendUdp(position)
            Thread.sleep(100)
            LinkHarness.arrived(55.7558, 37.6173)
        }
    }

    @Test
    fun jsonPostBecomesTheAndroidLocation() {
        service = LinkHarness.startService("HTTP")
        val url = "http://127.0.0.1:${ApiRoute.PORT}/"
        LinkHarness.await("server") { runCatching { receiver.postGeo(Position(59.9386, 30.3141), url) == 200 }.getOrDefault(false) }
        LinkHarness.await("http fix") { LinkHarness.arrived(59.9386, 30.3141) }
    }

    @Test
    fun recordRules() {
        val record = receiver.udpRecord(Position(55.5, 37.5, accuracyM = 4f, speedMps = 3f, bearingDeg = 90f))
        val fix = ParkSensorService.parseRecord(record) as TrackedLocation
        assertEquals(55.5, fix.latitude, 1e-7)
        assertEquals(37.5, fix.longitude, 1e-7)
        assertEquals(4f, fix.accuracy, 1e-3f)
        assertEquals(3f, fix.speed, 1e-3f)
        assertEquals(90f, fix.bearing, 1e-3f)
        // A fix record shorter than 33 bytes, or a record of an unknown type, gives nothing.
        assertNull(ParkSensorService.parseRecord(record.copyOf(32)))
        assertNull(ParkSensorService.parseRecord(byteArrayOf(7, 1)))
        // Without the valid flag the record is an empty fix.
        assertTrue((ParkSensorService.parseRecord(byteArrayOf(1, 0)) as TrackedLocation).time == 0L)
        // Type 2: a counted list of satellites, 4 bytes each (system letter, number, strength, status).
        val sats = ParkSensorService.parseRecord(byteArrayOf(2, 2, 'G'.code.toByte(), 5, 40, 'U'.code.toByte(), 'R'.code.toByte(), 7, 22, 'N'.code.toByte()))
        val items = (sats as PagedList<*>).items.map { it as PathStyle }
        assertEquals(listOf("G5", "R7"), items.map { it.id })
        assertEquals(40, items[0].priority)
    }
}
