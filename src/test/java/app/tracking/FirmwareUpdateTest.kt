/*
 * Runs FirmwareUpdater's update check and its release-note query against a StandInServer that
 * serves DeviceHandler and UpdateHandler. Before each test the application context goes into
 * AppContextHolder, and the server's base URL is written under ApiProvider.KEY_BASE_URL, so the
 * preference points at the local server. Each test publishes builds on UpdateHandler first and
 * only then calls the updater.
 */
package app.tracking

import android.content.Context
import app.device.model.DeviceConfiguration
import app.network.ApiProvider
import app.setup.DeviceHelper
import app.strings.StringDecoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.velneno.hwgps.model.Version
import server.DeviceHandler
import server.StandInServer
import server.UpdateHandler

/** The update check and the release notes against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val device = DeviceHandler()
    private val update = UpdateHandler().also { device.answerParts.add(it::addTo) }
    private val server = StandInServer().register(device::serve).register(update::serve).startServer()

    @Before
    fun pointAtServer() {
        AppContextHolder.context = app
        // This must be written before any FirmwareUpdater call in the tests, because it is the
        // only place the server address is set.
        DeviceHelper.putPrefString(app, ApiProvider.KEY_BASE_URL, server.baseUrl)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun updateCheckFindsTheNewerFirmwareTheServerHolds() {
        // Held under the name FirmwareUpdater's firmware check gives in `include`.
        update.publish(StringDecoder.decode(-8854916967937096643L), "1.3.0", 13, ByteArray(16))
        // The device reports build 12 (1.2.0), below the published build 13, so the check has a
        // newer build to offer.
        val info = DeviceConfiguration().apply {
            serialNumber = "HW12345"
            fwVersion = Version("1.2.0", 12, "")
        }
        FirmwareUpdater.startUpdate(app, info, UpdateSource.MANUAL)
        // The loop polls for up to 10 s in 20 ms steps. On a timeout it just ends, and the
        // assertions below fail instead of the test hanging.
        val end = System.currentTimeMillis() + 10_000L
        while (FirmwareUpdater.getState().firmwareCheck !is UpdateAvailable && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("1.3.0", FirmwareUpdater.getTargetFirmware()?.version)
        // installed carries the device's own build code 12, not the server's 13.
        assertEquals(12, (FirmwareUpdater.getState().firmwareCheck as UpdateAvailable).installed.code)
    }

    @Test
    fun releaseNotesListTheBuildsAfterTheGivenOneNewestFirst() = runBlocking {
        update.publish("notes", "2.0", 20, ByteArray(0), "Новое")
        update.publish("notes", "2.1", 21, ByteArray(0), "Исправления")
        update.publish("notes", "1.9", 19, ByteArray(0), "Старое")
        // Asking from build 19 leaves out 1.9 (code 19) and returns codes 21 and 20. The builds
        // were published in the order 20, 21, 19, so the expected order follows the code, highest
        // first, and not the order of publishing.
        val notes = FirmwareUpdater.queryServer("notes", 19)
        assertEquals(listOf("2.1", "2.0"), notes?.map { it.version })
        // 2.1 comes first, so its notes are the first entry's notes.
        assertEquals("Исправления", notes?.first()?.notes)
    }
}
