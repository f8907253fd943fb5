/*
 * Runs one of several small jobs chosen by kind, and each job casts target to the type it needs.
 * Kind 0 is a blocking loop that receives fusion discovery datagrams and checks them against the
 * stored pair key with HMAC-SHA256. When a message passes, it saves the peer's route and evidence
 * ports in preferences and, while a scan is running, records the peer in AppState under that
 * object's lock. Kind 5 listens on a fixed UDP port for park sensor records and hands them to the
 * service. The remaining kinds set a flag, fetch the Wi-Fi manager, run an action, disconnect a
 * connection or invoke a function.
 */
package app.tracking

import android.net.wifi.WifiManager
import app.action.Action
import app.device.model.CacheCleared
import app.device.model.LabelEvent
import app.log.Logger
import app.setup.DeviceHelper
import app.usb.ParkSensorService
import app.strings.StringDecoder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import org.json.JSONObject

class DispatchTask(val target: Any?, val kind: Int) : Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Receives signed fusion discovery datagrams until the socket is closed
            val socket = target as DatagramSocket
            // Reading one byte past the 512 limit lets an oversized ASCII datagram show up as
            // longer than 512, instead of being cut to exactly the limit and passing the length
            // check.
            val data = ByteArray(513)
            while (!socket.isClosed) {
                // A fresh packet is made on each pass because receive shrinks a packet's length to
                // the size of the last datagram.
                val packet = DatagramPacket(data, 513)
                try {
                    socket.receive(packet)
                } catch (e: Exception) {
                    // Closing the socket from another thread makes receive throw, and that ends
                    // the loop.
                    break
                }
                // Without a context or a pair key the datagram is skipped, and no rejection is
                // counted.
                val context = AppState.context ?: continue
                val pairKey = PairKeyManager.loadPairKey(context) ?: continue
                val recvJson = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                val from = packet.address ?: continue
                val fromAddr = from.hostAddress ?: continue
                // The nonce and its registration time are read once, before validation, so every
                // check on this message uses the same pair.
                val activeNonce = AppState.nonce
                val nonceRegisteredAt = AppState.nonceTimeMs
                val now = System.currentTimeMillis()

                // Any missing or out-of-range field makes the message malformed
                val announce: Announce? = if (recvJson.length > 512) null else run parse@{
                    val root = try {
                        JSONObject(recvJson)
                    } catch (e: Exception) {
                        return@parse null
                    }
                    if (root.optString("p") != "hwgps-fusion" || root.optInt("v", -1) != 1) return@parse null
                    val messageType = when (root.optString("t")) {
                        "beacon" -> BeaconType.BEACON
                        "reply" -> BeaconType.REPLY
                        else -> return@parse null
                    }
                    val ip = root.optString("ip")
                    if (!ip.matches(NetUtils.IPV4_PATTERN)) return@parse null
                    val osrm = root.optInt("osrm", -1)
                    if (osrm !in 1..65535) return@parse null
                    val ev = root.optInt("ev", -1)
                    if (ev !in 1..65535) return@parse null
                    val sig = root.optString("sig")
                    if (!sig.matches(NetUtils.SHA256_HEX)) return@parse null
                    when (messageType) {
                        BeaconType.BEACON ->
                            if (root.has("ts")) Announce(messageType, ip, osrm, ev, root.optLong("ts"), null, sig) else null
                        BeaconType.REPLY -> {
                            val nc = root.optString("nonce")
                            if (nc.isNotEmpty()) Announce(messageType, ip, osrm, ev, null, nc, sig) else null
                        }
                    }
                }

                val accepted = if (announce == null) {
                    Rejected(RejectReason.MALFORMED)
                } else {
                    val canonical = when (announce.kind) {
                        BeaconType.BEACON ->
                            "hwgps-fusion|1|beacon|${announce.ip}|${announce.osrm}|${announce.ev}|${announce.ts ?: 0L}"
                        BeaconType.REPLY ->
                            "hwgps-fusion|1|reply|${announce.ip}|${announce.osrm}|${announce.ev}|${announce.nonce ?: ""}"
                    }
                    val mac = Mac.getInstance("HmacSHA256")
                    mac.init(SecretKeySpec(pairKey.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
                    // The digest becomes lowercase hex, so the sent sig only matches if it is
                    // written in lowercase too.
                    val computedHex = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }.toByteArray(Charsets.US_ASCII)
                    when {
                        // Does not stop at the first differing byte. Checks run in order:
                        // signature, source address, then beacon time or nonce.
                        !MessageDigest.isEqual(computedHex, announce.sig.toByteArray(Charsets.US_ASCII)) ->
                            Rejected(RejectReason.BAD_SIGNATURE)
                        // The address inside the message must equal the datagram's real sender.
                        announce.ip != fromAddr -> Rejected(RejectReason.IP_MISMATCH)
                        // A beacon's time must lie within 10000 ms of this clock, either way, so a
                        // captured beacon sent again later fails.
                        announce.kind == BeaconType.BEACON && abs(now - (announce.ts ?: 0L)) > 10000L ->
                            Rejected(RejectReason.STALE_BEACON)
                        // A reply passes only if it echoes the current nonce and that nonce was
                        // registered 0 to 10000 ms ago. A negative age, from the clock moving
                        // back, also fails.
                        announce.kind == BeaconType.REPLY &&
                            !(activeNonce != null && announce.nonce == activeNonce && now - nonceRegisteredAt in 0L..10000L) ->
                            Rejected(RejectReason.STALE_NONCE)
                        else -> AcceptedState(announce)
                    }
                }

                if (accepted is AcceptedState) {
                    val a = accepted.announce
                    val stored = DeviceHelper.getPrefString(context, "osrm_local_url", "")
                    val storedEv = DeviceHelper.getPrefString(context, "phone_evidence_port", "")?.toIntOrNull()
                    fun staleIp(url: String?) =
                        url?.removePrefix("http://")?.substringBefore('/')?.substringBefore(':')
                            ?.takeIf { it.isNotBlank() }
                    // The source only labels log lines and drives the beacon count; it does not
                    // change what is stored.
                    val source = when {
                        a.kind == BeaconType.BEACON -> PeerSource.BEACON
                        a.ip == "127.0.0.1" -> PeerSource.REPLY_LOCAL
                        a.ip == staleIp(stored) -> PeerSource.REPLY_REMEMBERED
                        else -> PeerSource.REPLY
                    }
                    val manual = OsrmSettings.getManualUrl(context)
                    // If the URL built from this message equals the stored one and the evidence
                    // port is unchanged, nothing is written. Any difference in either one rewrites
                    // both preferences.
                    val decide = when {
                        manual != null && !manual.isBlank() -> ApplyDecision.IGNORE_MANUAL
                        NetUtils.buildHttpUrl(a) == stored ->
                            if (storedEv == a.ev) ApplyDecision.KEEP else ApplyDecision.APPLY
                        else -> ApplyDecision.APPLY
                    }
                    when (decide) {
                        // A manually configured URL takes precedence over discovery
                        ApplyDecision.IGNORE_MANUAL -> continue
                        ApplyDecision.KEEP -> Unit
                        ApplyDecision.APPLY -> {
                            DeviceHelper.putPrefString(context, "osrm_local_url", NetUtils.buildHttpUrl(a))
                            DeviceHelper.putPrefString(context, "phone_evidence_port", a.ev.toString())
                            val oldIp = staleIp(stored)
                            // A change is logged only when there was a previous non-blank URL and
                            // its host differs from the new address.
                            if (oldIp != a.ip && stored != null && !stored.isBlank()) {
                                Logger.instance.info(
                                    "FusionDiscovery: address changed %s -> %s (%s)",
                                    oldIp, a.ip, source.label
                                )
                            }
                        }
                    }

                    // Null when no scan is running; the message is then dropped
                    val firstResult = synchronized(AppState) {
                        if (AppState.scanJob == null) return@synchronized null
                        // The pending flag is read and cleared together, so only the first
                        // accepted message after it was set writes the "found" log line.
                        val pending = AppState.notifyPending
                        AppState.notifyPending = false
                        AppState.notifyJob?.cancel(null)
                        AppState.foundIp = a.ip
                        AppState.status = DiscoveryStatus.FOUND
                        // Only a hash of the pair key is kept with the peer.
                        AppState.found = AcceptedPeer(a.ip, source, System.currentTimeMillis(), NetUtils.sha256Hex(pairKey))
                        if (source == PeerSource.BEACON) AppState.beaconCount++
                        pending
                    } ?: continue
                    // Runs after each accepted message that reached a running scan, including when
                    // the stored settings were kept.
                    FusionMonitor.scheduleLocalRecheck()
                    if (firstResult) {
                        Logger.instance.info(
                            "FusionDiscovery: found %s osrm=%d ev=%d via %s ts=%s beacons=%d dropped=%d",
                            a.ip, a.osrm, a.ev, source.label, a.ts?.toString() ?: "-",
                            AppState.beaconCount, AppState.droppedCounts.sum()
                        )
                    } else if (source == PeerSource.BEACON && AppState.beaconCount == 1) {
                        Logger.instance.info("FusionDiscovery: first beacon from %s", a.ip)
                    }
                } else {
                    // Each failed check adds to the count for its reason.
                    AppState.reject((accepted as Rejected).reason)
                }
            }
            Unit
        }
        1 -> {
            (target as Ref.BooleanRef).element = true
            Unit
        }
        2 -> {
            val locator = target as WifiLocator
            // The manager is taken from the application context.
            locator.context.applicationContext.getSystemService(WifiManager::class.java)
        }
        3 -> {
            (target as Action).run()
            Unit
        }
        4 -> {
            val connection = (target as Ref.ObjectRef<*>).element as HttpURLConnection
            connection.disconnect()
            Unit
        }
        5 -> {
            val svc = target as ParkSensorService
            val buffer = ByteArray(1024)
            try {
                val socket = DatagramSocket(15122)
                // One second without a datagram makes receive throw a timeout, and that ends this
                // call.
                socket.soTimeout = 1000
                val packet = DatagramPacket(buffer, 1024)
                try {
                    while (svc.started) {
                        socket.receive(packet)
                        // Any datagram that arrives resets the failure streak.
                        svc.pendingCount = 0
                        // Drops the first character of InetAddress.toString(). For an address with
                        // no host name, that character is the slash before the literal address.
                        val ip = packet.address.toString().substring(1)
                        svc.dispatchMessage(LabelEvent(ip))
                        ParkSensorService.parseRecord(packet.data)?.let { svc.processEvent(it) }
                    }
                } catch (e: Exception) {
                    // Any exception ends this call; pendingCount persists across calls, so each
                    // failure from the tenth on emits CacheCleared.
                    if (++svc.pendingCount >= 10) svc.dispatchMessage(CacheCleared)
                } finally {
                    socket.close()
                }
            } catch (e: Exception) {
                // If the socket can't be opened, this pauses one second before returning.
                Thread.sleep(1000L)
            }
            Unit
        }
        else -> {
            // A null target does nothing.
            val task = target as (() -> Any?)?
            task?.invoke()
            Unit
        }
    }
}
