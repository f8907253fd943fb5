package app.usb

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.velneno.hwgps.service.MainService
import receiver.ReceiverStandIn
import server.DeviceHandler
import server.StandInServer

/**
 * A receiver that connects gets its time, its subscription and the server's assist data, in that
 * order, all seen at the receiver stand-in; the server stand-in sees the module's post.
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

    @Test
    fun connectedReceiverIsSynced() {
        device.register(receiver.serial, "2027-01-31")
        device.blobs["ephemeris"] = byteArrayOf(1, 1)
        device.blobs["offline"] = byteArrayOf(2, 2)
        device.blobs["almanac"] = byteArrayOf(3, 3)
        service = LinkHarness.startService("USB", server.baseUrl.trimEnd('/'))
        val usb = service.session as UsbSerialMonitor
        usb.open(receiver.usbPort())
        receiver.connectUsb()

        LinkHarness.await("assist fed", 40_000L) { receiver.commands.any { it.begin == "ALMANAC_REQUEST" } }
        val expected = listOf("TIME_REQUEST", "SUBSCRIPTION_REQUEST", "MGA_ONLINE_REQUEST", "MGA_OFFLINE_REQUEST", "ALMANAC_REQUEST")
        assertEquals(expected, receiver.commands.map { it.begin }.filter { it in expected }.distinct())
        assertTrue(Math.abs(receiver.clockSeconds - System.currentTimeMillis() / 1000) <= 2)
        val subscription = receiver.commands.first { it.begin == "SUBSCRIPTION_REQUEST" }.text
        assertTrue(subscription.contains(device.sign(receiver.serial, "2027-01-31")))
        assertArrayEquals(byteArrayOf(1, 1), receiver.commands.first { it.begin == "MGA_ONLINE_REQUEST" }.data)
        assertEquals(receiver.serial, device.deviceRequests.first().get("serial").asString)
    }
}
