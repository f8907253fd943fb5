package receiver

import app.device.model.CommandType2
import app.device.protocol.MessageType
import app.strings.StringDecoder
import app.usb.UsbSerialMonitor
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Stands in for the HWGPS GNSS receiver (its u-blox module and ESP32 bridge). Given positions, it
 * plays the receiver's side of each link:
 *
 * - USB: [usbPort] stands for the bridge's serial port, i.e. the bytes a UsbDeviceConnection
 *   would return and take. It sends frames `0xAA type len16LE payload xor`: the link state (128),
 *   the module's serial, firmware and MGA date (132), its config (131) and data packets (129: PVT,
 *   the time echo; with [satellites] given, SAT, RF and SPECTRUM after each PVT). It answers each command transfer of the app (frames 20 begin opcode, 21 data,
 *   22 end opcode) with ACK (133) or NACK (134), as DeviceMessageHandler reads them, and keeps
 *   what every command carried in [commands].
 * - Wi-Fi UDP: [sendUdp] sends a type-1 fix record to port 15122.
 * - Wi-Fi HTTP: [postGeo] posts the fix as GeoHttpRequest JSON to the app's HTTP server.
 * - BLE: [pvtPacket], [identity] and [configText] are the values of its data, ID and config
 *   characteristics; [bleCommand] and [bleData] take the writes to its command and data
 *   characteristics, answering each command write with the notification the module sends back. Carrying them is left to whatever stands for the radio
 *   (in tests, Robolectric's Bluetooth shadows).
 *
 * Packet type codes come from the app's own MessageType (the real codes are not known), command
 * names from CommandType2 by opcode, link-state codes from app.usb.LinkState.
 */
class ReceiverStandIn(
    val serial: String = "HWGPS0001",
    val firmware: String = "v12",
    val mgaDate: String = "01.01.2026",
    /** The module wants online assist data (the ephemeris): its subscription includes it. */
    val wantsOnlineAssist: Boolean = true,
    /** Reboot counter reported in the config; the app resends the time when it changes. */
    val reboots: Int = 1,
) {
    class Position(
        val lat: Double,
        val lon: Double,
        val accuracyM: Float = 3f,
        val speedMps: Float = 0f,
        val bearingDeg: Float = 0f,
        val timeMs: Long = System.currentTimeMillis(),
    )

    /** One command the app sent: its begin/end opcodes (as CommandType2 names) and its data. */
    class Received(val begin: String, val end: String, val data: ByteArray, val acked: Boolean) {
        val text: String get() = String(data, Charsets.UTF_8)
    }

    val commands = CopyOnWriteArrayList<Received>()

    /** A non-null code makes the next command transfer end in NACK with that error code. */
    @Volatile var nackNextWith: Int? = null

    /** The module's clock: set by the app's TIME command (epoch seconds), 0 before. */
    @Volatile var clockSeconds = 0L
        private set
    private var clockSetAt = 0L

    private var sequence = 0

    // ---------------------------------------------------------------- USB

    private val toApp = LinkedBlockingQueue<ByteArray>()
    private val later = Executors.newSingleThreadScheduledExecutor { Thread(it, "receiver-stand-in").apply { isDaemon = true } }
    private val fromApp = ByteArrayOutputStream()
    private var transferBegin = -1
    private val transferData = ByteArrayOutputStream()
    private var chunks = 0

    /** The bridge's serial port as UsbSerialMonitor reads and writes it. */
    fun usbPort(): UsbSerialMonitor.SerialPort = object : UsbSerialMonitor.SerialPort {
        @Volatile var closed = false

        override fun read(buffer: ByteArray): Int {
            if (closed) return -1
            val chunk = toApp.poll(50, TimeUnit.MILLISECONDS) ?: return 0
            chunk.copyInto(buffer, 0, 0, minOf(chunk.size, buffer.size))
            return minOf(chunk.size, buffer.size)
        }

        override fun write(data: ByteArray) = onHostBytes(data)

        override fun close() {
            closed = true
        }
    }

    /** Sends raw bytes over USB as they are (e.g. a frame with a wrong checksum). */
    fun sendRaw(bytes: ByteArray) {
        toApp.add(bytes)
    }

    fun sendFrame(type: Int, payload: ByteArray) = sendRaw(frame(type, payload))

    /** The bridge's module comes up: link state CONNECTED, then its identity and config. */
    fun connectUsb() {
        sendFrame(128, byteArrayOf(1, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66))
        for ((selector, text) in identity()) sendFrame(132, byteArrayOf(selector.toByte()) + text.toByteArray())
        sendFrame(131, configText().toByteArray())
    }

    /** One satellite it tracks: constellation letter (G, R, E, C, ...), id, SNR (dB-Hz), used in the fix. */
    class Satellite(val constellation: Char, val id: Int, val snrDbHz: Int, val used: Boolean)

    /** The satellites it reports alongside each position; none by default. */
    @Volatile var satellites: List<Satellite> = emptyList()
    private var solutions = 0

    /** One PVT data packet for [position] over USB, then, with [satellites] given, its SAT, RF and SPECTRUM packets. */
    fun sendPosition(position: Position) {
        solutions++
        if (satellites.isEmpty()) return sendFrame(129, pvtPacket(position))
        sendFrame(129, pvtPacket(position, satellites = satellites.count { it.used }))
        // They come 200 ms apart, as a receiver's messages spread over its epoch.
        listOf(::satPacket, ::rfPacket, ::spectrumPacket).forEachIndexed { i, packet ->
            later.schedule({ sendFrame(129, packet()) }, 200L * (i + 1), TimeUnit.MILLISECONDS)
        }
    }

    private fun onHostBytes(data: ByteArray) {
        synchronized(fromApp) {
            fromApp.write(data)
            var bytes = fromApp.toByteArray()
            while (true) {
                val start = bytes.indexOf(0xAA.toByte())
                if (start < 0 || bytes.size - start < 5) break
                val len = (bytes[start + 2].toInt() and 0xFF) or ((bytes[start + 3].toInt() and 0xFF) shl 8)
                if (bytes.size - start < len + 5) break
                val type = bytes[start + 1].toInt() and 0xFF
                val payload = bytes.copyOfRange(start + 4, start + 4 + len)
                var sum = 0
                for (i in start + 1 until start + 4 + len) sum = sum xor (bytes[i].toInt() and 0xFF)
                if (sum.toByte() == bytes[start + 4 + len]) onHostFrame(type, payload)
                bytes = bytes.copyOfRange(start + 5 + len, bytes.size)
            }
            fromApp.reset()
            fromApp.write(bytes)
        }
    }

    private fun onHostFrame(type: Int, payload: ByteArray) {
        when (type) {
            20 -> {
                transferBegin = payload.firstOrNull()?.toInt()?.and(0xFF) ?: -1
                transferData.reset()
                chunks = 0
                sendFrame(133, byteArrayOf(20))
            }
            21 -> {
                transferData.write(payload)
                // OTA data: the module asks for more after the first chunk and every 50th.
                if (transferBegin == CommandType2.OTA_REQUEST.ordinal && chunks % 50 == 0) sendFrame(130, byteArrayOf(9))
                chunks++
            }
            22 -> {
                val end = payload.firstOrNull()?.toInt()?.and(0xFF) ?: -1
                val nack = nackNextWith
                nackNextWith = null
                val data = transferData.toByteArray()
                commands.add(Received(opcodeName(transferBegin), opcodeName(end), data, nack == null))
                if (nack != null) {
                    sendFrame(134, byteArrayOf(22, nack.toByte()))
                    return
                }
                sendFrame(133, byteArrayOf(22))
                // What the module sends next comes a moment later, once the transfer has ended
                // (the app ignores data frames during a transfer).
                val next = afterCommand(transferBegin, data)
                later.schedule({ next.forEach { (t, p) -> sendFrame(t, p) } }, 100, TimeUnit.MILLISECONDS)
            }
        }
    }

    // What the module sends after a command: its config after a config read, the time echo after
    // a time set.
    private fun afterCommand(begin: Int, data: ByteArray): List<Pair<Int, ByteArray>> = when (begin) {
        CommandType2.CONFIG_PROBE.ordinal, CommandType2.CONFIG_REREAD.ordinal ->
            listOf(131 to configText().toByteArray())
        CommandType2.TIME_REQUEST.ordinal -> {
            if (data.size >= 4) {
                clockSeconds = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                clockSetAt = System.currentTimeMillis()
            }
            listOf(129 to timePacket())
        }
        else -> emptyList()
    }

    // ---------------------------------------------------------------- BLE

    /**
     * A write of [value] to the command characteristic: a transfer's begin opcode, or its end
     * opcode after the data ([bleData]). Returns the notification the module answers with.
     */
    fun bleCommand(value: ByteArray): ByteArray {
        val opcode = value.firstOrNull()?.toInt()?.and(0xFF) ?: -1
        if (transferBegin < 0) {
            transferBegin = opcode
            transferData.reset()
        } else {
            val data = transferData.toByteArray()
            commands.add(Received(opcodeName(transferBegin), opcodeName(opcode), data, true))
            afterCommand(transferBegin, data)
            transferBegin = -1
        }
        return byteArrayOf(1)
    }

    /** A write to the data characteristic during a transfer. */
    fun bleData(value: ByteArray) {
        transferData.write(value)
    }

    // ---------------------------------------------------------------- packets

    /** The module's identity as DeviceMessageHandler type 132 reads it: selector to text. */
    fun identity(): List<Pair<Int, String>> = listOf(0 to serial, 1 to firmware, 2 to mgaDate)

    /** The module's config: java.util.Properties text under the app's config keys. */
    fun configText(): String = buildString {
        append(StringDecoder.decode(KEY_MGA_ONLINE_NEED_LOAD)).append('=').append(wantsOnlineAssist).append('\n')
        append(StringDecoder.decode(KEY_REBOOTS)).append('=').append(reboots).append('\n')
        append(StringDecoder.decode(KEY_MEASUREMENT_RATE)).append("=1\n")
        append(StringDecoder.decode(KEY_GNSS_MODE)).append("=1\n")
    }

    /**
     * A PVT packet (CompatUtils.parsePacket): fix mode, validity, UTC time, longitude and latitude
     * (1e-7 deg, longitude first), horizontal accuracy (mm), ground speed (mm/s), heading (1e-5
     * deg), the speed again (cm/s), active state and satellites used. Byte 0, which parsePacket's
     * comment calls the sequence, is what it hands to TrackedLocation.satellites (the status page's
     * count), so it carries the satellites used as well.
     */
    fun pvtPacket(position: Position, fixMode: Int = 3, satellites: Int = 9): ByteArray {
        val b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
        val t = Instant.ofEpochMilli(position.timeMs).atZone(ZoneOffset.UTC)
        b.put(satellites.toByte()).put(MessageType.PVT.code).put(fixMode.toByte()).put(1)
        b.putShort(t.year.toShort()).put(t.monthValue.toByte()).put(t.dayOfMonth.toByte())
        b.put(t.hour.toByte()).put(t.minute.toByte()).put(t.second.toByte()).putInt(t.nano)
        b.putInt(Math.round(position.lon * 1e7).toInt()).putInt(Math.round(position.lat * 1e7).toInt())
        b.putInt((position.accuracyM * 1000).toInt()).putInt((position.speedMps * 1000).toInt())
        b.putInt((position.bearingDeg * 1e5).toInt()).putShort((position.speedMps * 100).toInt().toShort())
        b.put(1).putShort(satellites.toShort())
        return b.array()
    }

    /**
     * A SAT packet: the count, then 4 bytes a satellite: constellation letter, id, SNR and a status
     * letter ('U' used, '-' not; the app's own status codes are hidden strings).
     */
    fun satPacket(): ByteArray {
        val b = ByteBuffer.allocate(3 + 4 * satellites.size)
        b.put(nextSequence()).put(MessageType.SAT.code).put(satellites.size.toByte())
        for (sat in satellites) {
            b.put(sat.constellation.code.toByte()).put(sat.id.toByte()).put(sat.snrDbHz.toByte())
            b.put((if (sat.used) 'U' else '-').code.toByte())
        }
        return b.array()
    }

    /** An RF packet: the number of position solutions sent so far (the app's "Решений"). */
    fun rfPacket(): ByteArray = byteArrayOf(nextSequence(), MessageType.RF.code, minOf(solutions, 127).toByte())

    /**
     * A SPECTRUM packet: 256 levels over [SPAN_HZ] centred on [CENTER_HZ], a noise floor with each
     * given constellation's band raised by half its mean SNR; then the span, 0, the centre (Hz,
     * unsigned 32-bit) and a 0 byte.
     */
    fun spectrumPacket(): ByteArray {
        val levels = IntArray(256) { 40 }
        for ((letter, sats) in satellites.groupBy { it.constellation }) {
            val band = BANDS_HZ[letter] ?: continue
            val bin = ((band - CENTER_HZ) / SPAN_HZ * 256 + 127).toInt()
            val rise = sats.map { it.snrDbHz }.average().toInt() / 2
            for (k in bin - 3..bin + 3) if (k in 0..255) levels[k] = maxOf(levels[k], 40 + rise - Math.abs(k - bin) * rise / 4)
        }
        val b = ByteBuffer.allocate(271).order(ByteOrder.LITTLE_ENDIAN)
        b.put(nextSequence()).put(MessageType.SPECTRUM.code)
        for (level in levels) b.put(level.coerceIn(0, 255).toByte())
        b.putInt(SPAN_HZ.toInt()).putInt(0).putInt(CENTER_HZ.toInt()).put(0)
        return b.array()
    }

    /** A TIME packet: the module's clock in epoch seconds, as the app echo-checks it. */
    fun timePacket(): ByteArray {
        val now = if (clockSeconds > 0) clockSeconds + (System.currentTimeMillis() - clockSetAt) / 1000 else 0L
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .put(nextSequence()).put(MessageType.TIME.code).putInt(now.toInt()).array()
    }

    // ---------------------------------------------------------------- Wi-Fi

    /** A type-1 fix record (ParkSensorService.parseRecord) sent by UDP to [port] on [host]. */
    fun sendUdp(position: Position, host: String = "127.0.0.1", port: Int = 15122) {
        val record = udpRecord(position)
        DatagramSocket().use { it.send(DatagramPacket(record, record.size, InetAddress.getByName(host), port)) }
    }

    fun udpRecord(position: Position): ByteArray {
        val b = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN)
        val t = Instant.ofEpochMilli(position.timeMs).atZone(ZoneOffset.UTC)
        b.put(1).put(1).putShort(t.year.toShort()).put(t.monthValue.toByte()).put(t.dayOfMonth.toByte())
        b.put(t.hour.toByte()).put(t.minute.toByte()).put(t.second.toByte()).putInt(t.nano)
        b.putInt(Math.round(position.lon * 1e7).toInt()).putInt(Math.round(position.lat * 1e7).toInt())
        b.putInt((position.accuracyM * 1000).toInt()).putInt((position.speedMps * 1000).toInt())
        b.putInt((position.bearingDeg * 1e5).toInt())
        return b.array()
    }

    /**
     * Posts the fix as GeoHttpRequest JSON (JsonGeoData) to [url]; returns the HTTP status. The
     * app reads the `mock` field as the fix's validity flag, as the other links' valid bit.
     */
    fun postGeo(position: Position, url: String): Int {
        val json = "{\"type\":\"org.velneno.hwgps.model.GeoHttpRequest.JsonGeoData\",\"location\":{" +
            "\"latitude\":${position.lat},\"longitude\":${position.lon},\"accuracy\":${position.accuracyM}," +
            "\"bearing\":${position.bearingDeg},\"speed\":${position.speedMps},\"time\":${position.timeMs}," +
            "\"mock\":true,\"distance\":0.0,\"index\":0}}"
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
            return connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    // ---------------------------------------------------------------- helpers

    private fun nextSequence(): Byte = (sequence++ and 0xFF).toByte()

    private fun opcodeName(opcode: Int): String = CommandType2.entries.getOrNull(opcode)?.name ?: "#$opcode"

    companion object {
        // The app's config keys (hidden strings, used through the same decoder).
        const val KEY_MEASUREMENT_RATE = -8854421375955778499L
        const val KEY_MGA_ONLINE_NEED_LOAD = -8854421431790353347L
        const val KEY_REBOOTS = -8854421534869568451L
        const val KEY_GNSS_MODE = -8854422471172438979L

        // The spectrum's span and centre, and the L1-band centres of the constellations (Hz).
        const val SPAN_HZ = 64_000_000.0
        const val CENTER_HZ = 1_580_000_000.0
        val BANDS_HZ = mapOf('G' to 1575.42e6, 'E' to 1575.42e6, 'R' to 1602.0e6, 'C' to 1561.098e6)

        /** A frame 0xAA type len16LE payload xor(type, len, payload). */
        fun frame(type: Int, payload: ByteArray, corrupt: Boolean = false): ByteArray {
            val f = ByteArray(payload.size + 5)
            f[0] = 0xAA.toByte()
            f[1] = type.toByte()
            f[2] = payload.size.toByte()
            f[3] = (payload.size shr 8).toByte()
            payload.copyInto(f, 4)
            var sum = 0
            for (i in 1 until f.size - 1) sum = sum xor (f[i].toInt() and 0xFF)
            f[f.size - 1] = (if (corrupt) sum xor 0x5A else sum).toByte()
            return f
        }
    }
}
