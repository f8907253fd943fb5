package app.usb

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.velneno.hwgps.service.MainService
import receiver.ReceiverStandIn
import server.DeviceHandler
import server.StandInServer

/**
 * A receiver that connects gets its time from the backend, which refuses its licence (no
 * subscription, no subscribed assist set); a subscribed module whose backend cannot be reached gets
 * its assist data from the fallback storage. All seen at the receiver stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSyncTest {
    private val receiver = ReceiverStandIn()
    private val device = DeviceHandler()
    private val server = StandInServer().register(device::serve).startServer()
    private lateinit var service: MainService

    @After
    fun tearDown() {
        LinkHarness.stop(service)
        server.stop()
    }

    private fun connect(backend: String) {
        service = LinkHarness.startService("USB", backend)
        app.setup.DeviceHelper.putPrefString(LinkHarness.app, "assist_url_yos", server.baseUrl + "assist")
        (service.session as UsbSerialMonitor).open(receiver.usbPort())
        receiver.connectUsb()
    }

    @Test
    fun connectedReceiverGetsItsTimeAndNoSubscription() {
        connect(server.baseUrl.trimEnd('/'))

        LinkHarness.await("time sent", 40_000L) { receiver.commands.any { it.begin == "TIME_REQUEST" } }
        assertTrue(Math.abs(receiver.clockSeconds - System.currentTimeMillis() / 1000) <= 2)
        // The time may come from the clock remembered by an earlier test before the backend is asked.
        LinkHarness.await("backend asked", 40_000L) { device.deviceRequests.isNotEmpty() }
        assertEquals(receiver.serial, device.deviceRequests.first().get("serial").asString)
        LinkHarness.await("config re-read", 40_000L) { receiver.commands.any { it.begin == "CONFIG_REREAD" } }
        assertFalse(receiver.commands.any { it.begin == "SUBSCRIPTION_REQUEST" || it.begin == "MGA_ONLINE_REQUEST" })
    }

    @Test
    fun subscribedModuleWithoutItsBackendIsFedFromTheFallbackStorage() {
        device.putFallbackFile("online", "eph.ubx", byteArrayOf(1, 1))
        connect("http://127.0.0.1:9")

        LinkHarness.await("assist fed", 40_000L) { receiver.commands.any { it.begin == "MGA_ONLINE_REQUEST" } }
        assertArrayEquals(byteArrayOf(1, 1), receiver.commands.first { it.begin == "MGA_ONLINE_REQUEST" }.data)
        assertFalse(receiver.commands.any { it.begin == "SUBSCRIPTION_REQUEST" })
        assertTrue(device.deviceRequests.isEmpty())
    }
}
