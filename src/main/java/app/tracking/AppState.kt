package app.tracking

import android.content.Context
import app.log.Logger
import app.setup.DeviceHelper
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Kind of a discovery datagram from HW Fusion. */
enum class BeaconType { BEACON, REPLY }

/** Why a discovery datagram was refused; AppState counts each. */
enum class RejectReason { MALFORMED, BAD_SIGNATURE, IP_MISMATCH, STALE_BEACON, STALE_NONCE }

/** How the accepted peer was found. */
enum class PeerSource(val label: String) {
    BEACON("beacon"),
    REPLY("reply"),
    REPLY_LOCAL("reply_local"),
    REPLY_REMEMBERED("reply_remembered")
}

/** What an accepted datagram does to the stored URL: replace it, keep it, or nothing (manual URL). */
enum class ApplyDecision { APPLY, KEEP, IGNORE_MANUAL }

enum class DiscoveryStatus { IDLE, SEARCHING, FOUND }

/**
 * A parsed discovery datagram: the phone's address, its OSRM and evidence ports, the beacon time
 * (beacons) or the echoed nonce (replies), and the hex HMAC-SHA256 signature.
 */
data class Announce(
    val kind: BeaconType,
    val ip: String,
    val osrm: Int,
    val ev: Int,
    val ts: Long?,
    val nonce: String?,
    val sig: String
)

/** A datagram that passed every check. */
class AcceptedState(val announce: Announce)

/** The phone found by discovery: address, how and when, and the SHA-256 of the key it signed with. */
data class AcceptedPeer(val ip: String, val source: PeerSource, val atMs: Long, val keyHash: String)

/**
 * State of HW Fusion discovery: the listening job, the nonce of the last query, what was found and
 * how many datagrams were refused, per reason.
 */
object AppState {
    /** UDP port the discovery beacons of HW Fusion are sent to (setting; the default is assumed). */
    const val PREF_DISCOVERY_PORT = "fusion_discovery_port"
    const val DEFAULT_DISCOVERY_PORT = 15125

    @Volatile var context: Context? = null
    @Volatile var nonce: String? = null
    @Volatile var nonceTimeMs: Long = 0L
    var scanJob: Job? = null
    var notifyJob: Job? = null
    var notifyPending: Boolean = false
    @Volatile var foundIp: String? = null
    @Volatile var status: DiscoveryStatus = DiscoveryStatus.IDLE
    @Volatile var found: AcceptedPeer? = null
    @Volatile var beaconCount: Int = 0
    val droppedCounts = IntArray(RejectReason.values().size)
    /** The pairing dialog is open. */
    @Volatile var dialogShowing: Boolean = false
    private var socket: DatagramSocket? = null

    fun reject(reason: RejectReason) {
        synchronized(this) { droppedCounts[reason.ordinal]++ }
        Logger.instance.debug("FusionDiscovery: dropped (%s)", reason.name.lowercase())
    }

    /** The peer found at or after startedAt, if it is at boundAddress (any address when null). */
    fun findPairing(boundAddress: String?, startedAt: Long): AcceptedPeer? =
        found?.takeIf { it.atMs >= startedAt && (boundAddress == null || it.ip == boundAddress) }

    /** The peer found at or after since with this pair key. */
    fun lookupRoute(pairKey: String, since: Long): AcceptedPeer? =
        found?.takeIf { it.atMs >= since && it.keyHash == NetUtils.sha256Hex(pairKey) }

    /** Listens for discovery datagrams (DispatchTask kind 0) until stopDiscovery. */
    @Synchronized
    fun startDiscovery(context: Context, scope: CoroutineScope) {
        this.context = context.applicationContext
        if (scanJob?.isActive == true) return
        val port = DeviceHelper.getPrefString(context, PREF_DISCOVERY_PORT, "")?.toIntOrNull() ?: DEFAULT_DISCOVERY_PORT
        val s = try {
            DatagramSocket(null).apply {
                try {
                    reuseAddress = true
                    broadcast = true
                    bind(InetSocketAddress(port))
                } catch (e: Exception) {
                    close()
                    throw e
                }
            }
        } catch (e: Exception) {
            Logger.warn(e, "FusionDiscovery: cannot listen on %d", port)
            return
        }
        socket = s
        status = DiscoveryStatus.SEARCHING
        scanJob = scope.launch(Dispatchers.IO) { DispatchTask(s, 0).invoke() }
    }

    @Synchronized
    fun stopDiscovery() {
        socket?.close()
        socket = null
        scanJob?.cancel()
        scanJob = null
        status = DiscoveryStatus.IDLE
    }
}
