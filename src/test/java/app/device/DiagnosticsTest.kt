package app.device

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.prefs.PrefsNames
import app.setup.DeviceHelper
import app.device.model.DeviceConfigChanged
import app.device.model.DeviceConfiguration
import app.tracking.LocationTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.velneno.hwgps.R
import org.velneno.hwgps.service.MainService
import java.io.File
import java.io.RandomAccessFile

/** Diagnostics consent per receiver serial, the DR log and the log store's quota. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // DiagnosticsManager and DiagLogs live for the process: start them again on this test's app.
    private fun forget() {
        DiagnosticsManager::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        DiagnosticsManager.serialNumber = null
        DiagLogs.store = null
        LocationTracker.logEnabled = false
    }

    @Before
    fun fresh() {
        forget()
        DiagnosticsManager.init(app)
    }

    private fun activity() = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }
        .setup().get()

    @Test
    fun theSerialTheServiceLearnsBeforeTheAppOpensIsAskedForConsent() {
        // As after a boot start: the service runs and links the module before any screen opens.
        forget()
        DeviceHelper.putPrefString(app, "device_mode", "USB")
        val service = Robolectric.buildService(MainService::class.java).create().get()
        service.statusFlow.tryEmit(DeviceConfigChanged(DeviceConfiguration().apply { serialNumber = "HWGPS0001" }))
        idle()
        DiagnosticsControl.runWhenAvailable(activity()) { }
        idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
    }

    @Test
    fun consentIsStoredPerReceiverSerialAndOpensTheDrLog() {
        DeviceHelper.putPrefString(app, "device_mode", "USB")
        DiagnosticsManager.setSerial("HWGPS0001")
        val activity = activity()

        var ran = false
        DiagnosticsControl.runWhenAvailable(activity) { ran = true }
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(ran)
        assertTrue(PrefsNames.open(app).getBoolean("diagnostics.HWGPS0001.consent", false))

        // Another receiver has its own consent; coming back finds the first one's.
        DiagnosticsManager.setSerial("HWGPS0002")
        assertFalse(DiagnosticsManager.isCurrentSerialConsented)
        DiagnosticsManager.setSerial("HWGPS0001")
        assertTrue(DiagnosticsManager.isCurrentSerialConsented)

        // The manual speed log of a consenting receiver goes to the DR log store.
        DrStartAction(activity, 1).invoke()
        val log = LocationTracker.logFile2!!
        assertEquals(File(app.filesDir, "dr_logs"), log.parentFile)
        assertTrue(log.exists() && log.name.contains("HWGPS0001"))
        DiagnosticsManager.reset()
        assertFalse(LocationTracker.logEnabled)
    }

    @Test
    fun theLogStoreRecordsOwnersAndTrimsOldUnpinnedLogsTo50MiB() {
        DiagnosticsManager.setSerial("HWGPS0001")
        DiagnosticsManager.recordConsent("HWGPS0001")
        val dir = File(app.filesDir, "dr_logs")
        val now = System.currentTimeMillis()
        fun sized(f: File, mib: Int, ageH: Int) = f.apply {
            RandomAccessFile(this, "rw").use { it.setLength(mib * 1048576L) }
            setLastModified(now - ageH * 3_600_000L)
        }

        // The log being written: its owner is recorded and it is pinned; a second record is refused.
        val current = File(dir, "dr_current.txt")
        assertTrue(DiagLogs.writeLog(current, "HWGPS0001"))
        assertFalse(DiagLogs.writeLog(current, "HWGPS0001"))
        assertEquals("HWGPS0001", File(dir, "dr_current.txt.owner").readText())
        // Only the current, consenting receiver's logs are recorded.
        assertFalse(DiagLogs.writeLog(File(dir, "dr_other.txt"), "HWGPS0002"))

        sized(current, 30, 3)
        val older = sized(File(dir, "dr_older.txt"), 20, 2)
        val newer = sized(File(dir, "dr_newer.txt"), 20, 1)
        val notALog = sized(File(dir, "notes.log"), 40, 4)
        DiagLogs.removeFile(null)
        // 70 MiB of logs: the oldest unpinned one goes; the pinned one and other files stay.
        assertTrue(current.exists() && newer.exists() && notALog.exists())
        assertFalse(older.exists())

        sized(File(dir, "dr_latest.txt"), 10, 0)
        DiagLogs.removeFile(current)
        // Unpinned, the oldest log goes too, with its owner file.
        assertFalse(current.exists())
        assertFalse(File(dir, "dr_current.txt.owner").exists())
        assertTrue(newer.exists())
    }
}
