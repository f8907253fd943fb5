/*
 * Runs the phone evidence path against a PhoneEvidenceHandler served locally. Preferences put the
 * app in local mode with a saved pair key, and the evidence port preference carries the server's
 * real port to PhoneEvidenceClient. PhonePoller wraps the client's background and urgent fetches.
 * A poll returns a PhoneSlice holding a status and the current observation for each kind. The
 * second half collects slicesFlowView through a RecordEmitter into a PhoneObservationHub. It
 * checks that only the observation not seen in the earlier poll reaches the hub's listener.
 */
package app.phone

import android.content.Context
import app.compass.PhoneEvidenceClient
import app.setup.DeviceHelper
import app.tracking.OsrmSettings
import app.tracking.PairKeyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.PhoneEvidenceHandler
import server.StandInServer

/** Phone evidence from the HW Fusion companion stand-in, through the client and the poller. */
@RunWith(RobolectricTestRunner::class)
class PhoneEvidenceTest {
    @Test
    fun pollTurnsTheSnapshotIntoNewObservationsOnly() {
        val phone = PhoneEvidenceHandler()
        val server = StandInServer().register(phone::serve).startServer()
        val ctx: Context = RuntimeEnvironment.getApplication()
        // Local mode with a paired phone; its evidence port came with the discovery beacon.
        PairKeyManager.savePairKey(ctx, "0123456789abcdef")
        DeviceHelper.putPrefString(ctx, OsrmSettings.PREF_MODE, OsrmSettings.MODE_LOCAL)
        DeviceHelper.putPrefString(ctx, OsrmSettings.PREF_LOCAL_URL, "http://127.0.0.1:15123")
        // Of the URL and port preferences set here, only this one holds server.port.
        DeviceHelper.putPrefString(ctx, "phone_evidence_port", server.port.toString())
        val client = PhoneEvidenceClient(ctx)
        val poller = PhonePoller(FetchBackgroundSuspend(client), FetchUrgentSuspend(client), { true }, { false })
        val seen = ArrayList<PhoneObservation>()
        val hub = PhoneObservationHub()
        try {
            phone.addFix("gps", 55.751, 37.601, 4.0, capturedAtUnixMs = 1_000L, speedMps = 12.0)
            phone.addFix("network", 55.752, 37.602, 30.0, capturedAtUnixMs = 1_500L, sourceHints = listOf("wifi", "wifis=3"))
            // poll is given the fetch to use; here that is the background fetch.
            val slice = runBlocking { poller.poll { poller.fetchBackground(it) } }
            assertEquals(PhoneStatus.OK, slice.status)
            // The "gps" fix added first is reported as the GPS observation, within a tolerance of
            // 1e-9 degrees.
            assertEquals(55.751, slice.current.getValue(ObservationKind.GPS).lat!!, 1e-9)
            val network = slice.current.getValue(ObservationKind.NETWORK)
            // The hints "wifi" and "wifis=3" become NetSource.WIFI and a wifi count of 3.
            assertEquals(NetSource.WIFI, network.netSource)
            assertEquals(3, network.wifis)
            // The poll's status is also published on statusStoreView.
            assertEquals(PhoneStatus.OK, poller.statusStoreView.value)

            // The same fixes again are not new; a later GPS fix is.
            phone.addFix("gps", 55.7511, 37.6011, 4.0, capturedAtUnixMs = 2_000L)
            hub.listeners.add(object : ObservationRecorder {
                override fun addObservation(observation: PhoneObservation) { seen.add(observation) }
                override fun onSlice(slice: PhoneSlice) {}
                override fun setLastState(state: PhoneStatus) {}
                override fun logDeviceInfo(info: SourceInfo?) {}
            })
            val recorder = RecordEmitter(hub)
            val collected = runBlocking {
                // With Dispatchers.Unconfined the collector starts at once on this thread and
                // suspends in collect. It is therefore subscribed before the poll below emits.
                val job = CoroutineScope(Dispatchers.Unconfined).launch {
                    poller.slicesFlowView.collect(recorder)
                }
                poller.poll { poller.fetchBackground(it) }
                // Stops the collector once the poll has finished, so it does not outlive this
                // block.
                job.cancel()
                seen.map { it.kind to it.capturedAtUnixMs }
            }
            // Only the 2000 ms GPS fix reaches the listener. The unchanged network fix is not
            // passed on again.
            assertEquals(listOf(ObservationKind.GPS to 2_000L), collected)
        } finally {
            server.stop()
        }
    }
}
