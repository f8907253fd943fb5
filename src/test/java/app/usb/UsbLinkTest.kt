package app.usb

import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.device.model.CommandType2
import app.device.model.TrackedLocation
import app.tracking.ServiceRestartTask2
import app.tracking.ServiceState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.velneno.hwgps.service.MainService
import receiver.ReceiverStandIn
import receiver.ReceiverStandIn.Position

/** The receiver over USB: its frames through UsbSerialMonitor, FrameDecoder and DeviceMessageHandler. */
@RunWith(RobolectricTestRunner::class)
class UsbLinkTest {
    private val receiver = ReceiverStandIn()
    private lateinit var service: MainService
    private lateinit var usb: UsbSerialMonitor
    /**
     * Collects every TrackedLocation the session posts, so tests can check what was decoded
     * without going through Android's location.
     */
    private val parsed = mutableListOf<TrackedLocation>()

    @Before
    fun setUp() {
        service = LinkHarness.startService("USB")
        usb = service.session as UsbSerialMonitor
        // Any value that is not a TrackedLocation is ignored here.
        usb.owner.observeForever { if (it is TrackedLocation) parsed += it }
        usb.open(receiver.usbPort())
        receiver.sendFrame(128, byteArrayOf(LinkState.CONNECTED.code.toByte()))
        LinkHarness.await("link up") { usb.isConnected() }
    }

    @After
    fun tearDown() = LinkHarness.stop(service)

    @Test
    fun positionFromTheReceiverBecomesTheAndroidLocation() {
        receiver.sendPosition(Position(55.7558, 37.6173, speedMps = 4f))
        LinkHarness.await("fix") { LinkHarness.arrived(55.7558, 37.6173) }
        assertEquals(4f, LinkHarness.androidLocation()!!.speed, 1e-3f)
    }

    @Test
    fun frameWithABadChecksumIsDropped() {
        // The corrupted frame is sent before the good one, so the decoder must skip it and still
        // find the next frame's start.
        receiver.sendRaw(ReceiverStandIn.frame(129, receiver.pvtPacket(Position(59.9, 30.3)), corrupt = true))
        // A frame split over two reads still arrives whole.
        val good = ReceiverStandIn.frame(129, receiver.pvtPacket(Position(55.0, 37.0)))
        receiver.sendRaw(good.copyOfRange(0, 7))
        receiver.sendRaw(good.copyOfRange(7, good.size))
        LinkHarness.await("second fix") { parsed.any { it.latitude == 55.0 } }
        // This holds only because the good frame was awaited first, so the bad frame had already
        // been read.
        assertTrue(parsed.none { it.latitude == 59.9 })
    }

    @Test
    fun commandIsCompletedByTheReceiversAckAndFailedByItsNack() {
        // Null means no callback yet; true is an ack and false a nack.
        var result: Boolean? = null
        fun send() = service.sendCommand(BluetoothCommand(
            byteArrayOf(CommandType.UBX_CC_RELOAD_HOT.ordinal.toByte()),
            CommandType2.UBX_COMMAND_REQUEST, CommandType2.UBX_COMMAND_DONE, false
        ) { result = it })

        send()
        LinkHarness.await("ack") { result != null }
        assertEquals(true, result)
        // single() also fails if more than one command reached the receiver.
        val seen = receiver.commands.single()
        assertEquals("UBX_COMMAND_REQUEST", seen.begin)
        assertEquals("UBX_COMMAND_DONE", seen.end)
        assertEquals(CommandType.UBX_CC_RELOAD_HOT.ordinal, seen.data.single().toInt())

        // Cleared so the next await waits for the second command's own callback.
        result = null
        receiver.nackNextWith = 3
        send()
        LinkHarness.await("nack") { result != null }
        assertFalse(result!!)
    }

    @Test
    fun restartRunsTheSourceInANewSession() {
        // runBlocking returns only after the restart task finishes; the idle then runs whatever it
        // posted to the main looper.
        runBlocking { ServiceRestartTask2(service, MainService.ACTION_RESTART)() }
        LinkHarness.idle()
        assertEquals(ServiceState.RUNNING, service.stateFlow.value)
        assertNotSame(usb, service.session)
    }
}
