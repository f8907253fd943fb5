/*
 * Checks end to end that firmware published on the local HTTP server is found, downloaded and
 * written to a ReceiverStandIn over the USB session that LinkHarness starts. UpdateHandler's addTo
 * joins DeviceHandler's answerParts, and both handlers are served by one StandInServer. The steps
 * run in order: the test waits for the module identity before startUpdate, and waits for
 * UpdateAvailable before launching ShowTask. It then compares the bytes of the one OTA_REQUEST
 * command with the published firmware.
 */
package app.tracking

import android.content.Context
import app.strings.StringDecoder
import app.usb.LinkHarness
import app.usb.UsbSerialMonitor
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import receiver.ReceiverStandIn
import server.DeviceHandler
import server.StandInServer
import server.UpdateHandler

/** The firmware the check found is downloaded and sent to the receiver through its USB session. */
@RunWith(RobolectricTestRunner::class)
class FirmwareInstallTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val device = DeviceHandler()
    private val update = UpdateHandler().also { device.answerParts.add(it::addTo) }
    private val server = StandInServer().register(device::serve).register(update::serve).startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun foundFirmwareReachesTheReceiver() {
        // The bytes count 0, 1, 2 and so on, and toByte wraps 128 to -128, so a payload that is
        // cut short or reordered fails the array comparison.
        val firmware = ByteArray(3000) { it.toByte() }
        update.publish(StringDecoder.decode(-8854916967937096643L), "1.3.0", 13, firmware)
        val receiver = ReceiverStandIn()
        // trimEnd drops a trailing slash from the base URL before the service gets it.
        val service = LinkHarness.startService("USB", server.baseUrl.trimEnd('/'))
        try {
            val session = service.session as UsbSerialMonitor
            session.open(receiver.usbPort())
            receiver.connectUsb()
            val info = session.deviceInfo
            // The info object is polled in place until the receiver's answers fill both fields,
            // because startUpdate is only called once they are set.
            LinkHarness.await("module identity") { info.fwVersion != null && info.serialNumber != null }
            FirmwareUpdater.startUpdate(app, info, UpdateSource.MANUAL)
            LinkHarness.await("update check") { FirmwareUpdater.getState().firmwareCheck is UpdateAvailable }

            // Null means ShowTask's callback has not run yet. The wait ends on either true or
            // false, and assertEquals then tells the two apart.
            var installed: Boolean? = null
            FirmwareUpdater.ioScope.launch(block = ShowTask(UpdateSource.MANUAL, info, app) { installed = it })
            LinkHarness.await("firmware install", 60_000L) { installed != null }
            assertEquals(true, installed)
            // single throws if no OTA_REQUEST command was recorded, or if more than one was.
            assertArrayEquals(firmware, receiver.commands.single { it.begin == "OTA_REQUEST" }.data)
        } finally {
            // The finally block stops the service even when an await or an assertion throws.
            LinkHarness.stop(service)
        }
    }
}
