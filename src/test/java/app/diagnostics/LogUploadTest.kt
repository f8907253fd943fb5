/*
 * Checks the log upload path from start to finish. A FileLogger writes a line to its file, and
 * UploadLambda then runs in the test's coroutine scope. The UploadHandler behind a local
 * StandInServer keeps each body it receives, keyed by serial. The base URL preference and
 * DiagnosticsManager.serialNumber must both be set before the uploader runs, because the
 * assertions look the body up under that serial and expect the local file to be gone afterwards.
 */
package app.diagnostics

import android.util.Log
import app.device.DiagnosticsManager
import app.network.ApiProvider
import app.setup.DeviceHelper
import app.tracking.AppContextHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.StandInServer
import server.UploadHandler

/** A file log handed to the uploader arrives at the server under the module's serial. */
@RunWith(RobolectricTestRunner::class)
class LogUploadTest {
    @Test
    fun fileLogArrivesUnderTheModuleSerialAndIsDeleted() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val uploads = UploadHandler()
        // The server is stopped in the finally block, so it shuts down even when an assertion
        // fails.
        val server = StandInServer().register(uploads::serve).startServer()
        try {
            AppContextHolder.context = app
            // Points the ApiProvider base URL preference at the local server, so the upload goes
            // to the UploadHandler.
            DeviceHelper.putPrefString(app, ApiProvider.KEY_BASE_URL, server.baseUrl)
            DiagnosticsManager.serialNumber = "HW12345"
            val logger = FileLogger(app)
            logger.f(Log.INFO, "test", "hello server", null)
            UploadLambda(logger, null)(this)
            // getValue throws if nothing was stored under "HW12345", and single() fails unless
            // exactly one body arrived there.
            assertTrue(String(uploads.logs.getValue("HW12345").single()).contains("hello server"))
            assertFalse(logger.file.exists())
        } finally {
            server.stop()
        }
    }
}
