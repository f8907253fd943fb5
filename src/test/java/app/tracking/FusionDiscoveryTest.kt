/*
 * Sends UDP beacons over loopback to a DispatchTask running on its own thread and checks what it
 * stores. beacon builds the JSON fields and an HMAC-SHA256 hex signature over a pipe-joined string
 * of the same values. Only a signature made with the pair key saved through PairKeyManager should
 * be applied. Refusals show up as a rise in AppState.droppedCounts at the RejectReason ordinal.
 * Acceptance shows up in the OSRM local URL and the phone_evidence_port preferences.
 */
package app.tracking

import android.content.Context
import app.setup.DeviceHelper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The HW Fusion beacon listener (DispatchTask kind 0): signed beacons set the local OSRM URL. */
@RunWith(RobolectricTestRunner::class)
class FusionDiscoveryTest {
    private val key = "0123456789abcdef"

    /**
     * ts defaults to now. The same osrm, ev and ts values go into both the JSON and the signed
     * string, so a change on one side alone breaks the signature.
     */
    private fun beacon(osrm: Int, ev: Int, signKey: String, ts: Long = System.currentTimeMillis()): ByteArray {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signKey.toByteArray(), "HmacSHA256")) }
        // "%02x" writes each of the 32 MAC bytes as two lower-case hex digits, giving 64
        // characters.
        val sig = mac.doFinal("hwgps-fusion|1|beacon|127.0.0.1|$osrm|$ev|$ts".toByteArray())
            .joinToString("") { "%02x".format(it) }
        return JSONObject().put("p", "hwgps-fusion").put("v", 1).put("t", "beacon").put("ip", "127.0.0.1")
            .put("osrm", osrm).put("ev", ev).put("ts", ts).put("sig", sig).toString().toByteArray()
    }

    @Test
    fun onlyBeaconsSignedWithThePairKeyAreApplied() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        PairKeyManager.savePairKey(ctx, key)
        AppState.context = ctx
        // Port 0 lets the system pick a free port, and the socket is bound to loopback only.
        val listener = DatagramSocket(0, InetAddress.getLoopbackAddress())
        // invoke runs the receive loop, so it gets its own thread. At the end the test closes the
        // socket and joins for at most 2 s.
        val loop = Thread { DispatchTask(listener, 0).invoke() }.apply { start() }
        val sender = DatagramSocket(0, InetAddress.getLoopbackAddress())
        fun send(data: ByteArray) = sender.send(DatagramPacket(data, data.size, listener.localSocketAddress))
        // waitFor polls for up to 5 s and never fails by itself. The assertion after it reports a
        // timeout.
        fun waitFor(check: () -> Boolean) {
            val until = System.currentTimeMillis() + 5000
            while (!check() && System.currentTimeMillis() < until) Thread.sleep(20)
        }

        // The counter is read before sending because the counts are shared and may already be
        // above zero. The assertion then demands exactly one increment.
        val badBefore = AppState.droppedCounts[RejectReason.BAD_SIGNATURE.ordinal]
        send(beacon(15123, 15124, "another key"))
        waitFor { AppState.droppedCounts[RejectReason.BAD_SIGNATURE.ordinal] > badBefore }
        assertEquals(badBefore + 1, AppState.droppedCounts[RejectReason.BAD_SIGNATURE.ordinal])
        // After the refusal the URL preference still returns the empty default.
        assertEquals("", DeviceHelper.getPrefString(ctx, OsrmSettings.PREF_LOCAL_URL, ""))

        // A beacon signed with the key but captured a minute ago and sent again is refused.
        val staleBefore = AppState.droppedCounts[RejectReason.STALE_BEACON.ordinal]
        // This beacon is correctly signed, but its timestamp is 60 s old.
        send(beacon(15123, 15124, key, System.currentTimeMillis() - 60_000L))
        waitFor { AppState.droppedCounts[RejectReason.STALE_BEACON.ordinal] > staleBefore }
        assertEquals(staleBefore + 1, AppState.droppedCounts[RejectReason.STALE_BEACON.ordinal])
        assertEquals("", DeviceHelper.getPrefString(ctx, OsrmSettings.PREF_LOCAL_URL, ""))

        send(beacon(15123, 15124, key))
        // The URL is stored first, then the evidence port.
        waitFor { DeviceHelper.getPrefString(ctx, "phone_evidence_port", "") != "" }
        // osrm 15123 becomes an http URL on the beacon's IP. Waiting only for the port is enough
        // because the URL is stored before it.
        assertEquals("http://127.0.0.1:15123", DeviceHelper.getPrefString(ctx, OsrmSettings.PREF_LOCAL_URL, ""))
        assertEquals("15124", DeviceHelper.getPrefString(ctx, "phone_evidence_port", ""))

        listener.close()
        sender.close()
        loop.join(2000)
    }
}
