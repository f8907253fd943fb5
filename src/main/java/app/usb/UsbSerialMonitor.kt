package app.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.compat.CompatHelper
import app.device.DeviceMessageHandler
import app.device.model.BaseFix
import app.device.model.BluetoothCommand
import app.device.model.BtStateChanged
import app.device.model.CacheEvent
import app.device.model.CarEvent
import app.device.model.CommandType2
import app.device.model.ConnectionState2
import app.device.model.DeviceConfigChanged
import app.device.model.DeviceConfiguration
import app.device.model.EnumFlag
import app.device.model.IntValue
import app.device.model.NullCommand
import app.device.model.SyncMode
import app.log.Logger
import app.service.ServiceHost
import app.tracking.DeadReckoningProvider
import app.tracking.GattEvent
import app.tracking.ServiceHelper
import app.tracking.StartupTimeline
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * USB session: the receiver's ESP32 bridge (VID 12346, PID 4097) as a serial port. What it reads
 * goes through FrameDecoder to DeviceMessageHandler (frame types 128-136). A queued command goes
 * out as frames 20 (begin opcode), 21 (the data in 512-byte chunks) and 22 (end opcode); the bridge
 * answers 20 and 22 with ACK (133) or NACK (134), and during OTA data it sends signal 9 (type 130)
 * when it is ready for more, awaited after the first chunk and every 50th.
 */
class UsbSerialMonitor(
    context: Context,
    owner: MutableLiveData<BaseFix>,
    host: ServiceHost,
    provider: DeadReckoningProvider
) : DeviceSession(context, owner, host, provider) {

    /** One open serial link to the bridge: its USB connection, or a stand-in for it. */
    interface SerialPort {
        /** Reads what has arrived into [buffer]: the count, 0 when nothing came, -1 once closed. */
        fun read(buffer: ByteArray): Int

        fun write(data: ByteArray)

        fun close()
    }

    private val decoder = FrameDecoder()
    private val handler = DeviceMessageHandler(this, 3)

    @Volatile
    private var port: SerialPort? = null

    /** Set while a port is open and being read. */
    @JvmField
    @Volatile
    var running = false

    /** Frames waiting to be written to the port, in order. */
    val frames = Channel<ByteArray>(Channel.UNLIMITED)

    /** Signals (type 130, byte 9) from the bridge; a transfer waiting for one takes it. */
    val commandQueue = Channel<Unit>()

    /** ACK/NACK of the transfer frames 20-22, handed on while [transferring]. */
    val responses = Channel<DisplayOptions>(Channel.UNLIMITED)

    // Link state kept by DeviceMessageHandler.
    @Volatile var lastMessageAt = 0L
    @Volatile var transferring = false
    @Volatile var state = LinkState.DISCONNECTED
    var buffer: ByteArray? = null
    var attempt = 0
    val maxAttempts = 5
    var pollInProgress = false
    // The sync of this link has started.
    @Volatile var serverLinked = false
    // The module's config has arrived.
    @Volatile var hasNetwork = false
    // The module's serial, firmware and MGA date have arrived.
    @Volatile var retryAllowed = false
    var permissionPending = false
    var configProbeUntil = 0L
    var sequence = 0
    var tag: String = ""

    override val deviceInfo = DeviceConfiguration()

    val scheduler = TimeSyncClient("usb", CompatHelper(this, 8))

    override val clockSync: TimeSyncClient get() = scheduler

    override fun isConnected(): Boolean = running && active

    override fun isLinkReady(): Boolean = hasNetwork

    override val handshakeComplete: Boolean get() = retryAllowed

    override fun start() {
        super.start()
        started = true
        // One writer for the whole session; frames written while no port is open are dropped.
        scope.launch {
            for (frame in frames) {
                try {
                    port?.write(frame)
                } catch (e: Exception) {
                    Logger.instance.warn("UsbSerialMonitor: write failed: %s", e.message)
                }
            }
        }
        // Looks for the bridge once a second while no port is open, also after an unplug.
        scope.launch {
            while (isActive && started) {
                refresh()
                delay(1000L)
            }
        }
    }

    override fun stop() {
        started = false
        scope.cancel()
        port?.let { close(it) }
        scheduler.reset()
        processEvent(NullCommand)
        dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
    }

    override suspend fun refresh() {
        openDevice()
    }

    // The bridge reports its link in frames (type 128), not through fixChannel.
    override fun handleRequest(request: GattEvent) {}

    override fun screenName(): String? = deviceInfo.serialNumber?.takeIf { running && active }

    /**
     * Opens the link over [port]: a reader feeds the frame decoder and the frames are written to
     * it. openDevice passes the bridge's USB connection; the receiver stand-in passes its own port.
     */
    fun open(port: SerialPort) {
        this.port = port
        running = true
        Logger.instance.info("UsbSerialMonitor: port open")
        scope.launch { readLoop(port) }
    }

    /** Bytes as a UsbDeviceConnection returns them: decoded into frames for DeviceMessageHandler. */
    fun onUsbBytes(data: ByteArray, size: Int) {
        decoder.feed(data, size, handler)
    }

    // The names DeviceMessageHandler hands events, parsed packets and jobs on under.
    fun postEvent(event: CacheEvent) = dispatchMessage(event)

    fun dispatchPacket(packet: BaseFix?) {
        if (packet != null) processEvent(packet)
    }

    fun launchScope(): CoroutineScope = scope

    /** The module's identity and config are both known: report them and start this link's sync. */
    fun applyConfig() {
        serverLinked = true
        StartupTimeline.recordConfig(deviceInfo, ServiceHelper.getInternetStateName())
        dispatchMessage(DeviceConfigChanged(deviceInfo))
        dispatchMessage(BtStateChanged(ConnectionState2.CONFIG_READ))
        scheduler.start(scope, deviceInfo.reboots)
        requestOperation(SyncMode.ROUTINE, true)
    }

    override suspend fun executeCommand(command: CarEvent) {
        val cmd = command as? BluetoothCommand ?: return
        if (!running || !active) {
            cmd.callback?.invoke(false)
            return
        }
        // A config probe gives the config that answers it a 3 s window (DeviceMessageHandler).
        if (cmd.begin == CommandType2.CONFIG_PROBE) {
            configProbeUntil = SystemClock.elapsedRealtime() + CONFIG_PROBE_TIMEOUT_MS
        }
        val ok = transfer(cmd)
        processEvent(EnumFlag(cmd.begin, ok))
        cmd.callback?.invoke(ok)
    }

    private suspend fun transfer(cmd: BluetoothCommand): Boolean {
        transferring = true
        try {
            // Answers left from an earlier transfer do not count for this one.
            while (responses.tryReceive().isSuccess) Unit
            writeFrame(TRANSFER_BEGIN, byteArrayOf(cmd.begin.ordinal.toByte()))
            if (!awaitResponse(TRANSFER_BEGIN, 5000L)) return false

            val data = cmd.reference?.invoke() ?: cmd.data
            val ota = cmd.begin == CommandType2.OTA_REQUEST
            val totalChunks = (data.size + CHUNK_SIZE - 1) / CHUNK_SIZE
            for (i in 0 until totalChunks) {
                if (!running) return false
                writeFrame(TRANSFER_DATA, data.copyOfRange(i * CHUNK_SIZE, minOf((i + 1) * CHUNK_SIZE, data.size)))
                // A NACK of a data frame ends the transfer.
                responses.tryReceive().getOrNull()?.let { if (!it.enabled) return false }
                if (ota) {
                    delay(20L)
                    if (i % 50 == 0) {
                        val signalled = withTimeoutOrNull(20_000L) { ReceiveLambda(this@UsbSerialMonitor)(this) }
                        if (signalled != true) return false
                        processEvent(IntValue(i * 100 / totalChunks))
                    }
                }
            }
            writeFrame(TRANSFER_END, byteArrayOf(cmd.end.ordinal.toByte()))
            return awaitResponse(TRANSFER_END, 20_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.instance.error(e, "UsbSerialMonitor: transfer of %s failed", cmd.begin)
            return false
        } finally {
            transferring = false
        }
    }

    // True on the ACK of frame [id]; false on any NACK or after [timeoutMs].
    private suspend fun awaitResponse(id: Int, timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) {
            var acked = false
            while (!acked) {
                val answer = responses.receive()
                if (!answer.enabled) return@withTimeoutOrNull false
                acked = answer.firstValue == id
            }
            true
        } ?: false

    private fun writeFrame(type: Int, payload: ByteArray) {
        val frame = ByteArray(payload.size + 5)
        frame[0] = 0xAA.toByte()
        frame[1] = type.toByte()
        frame[2] = payload.size.toByte()
        frame[3] = (payload.size shr 8).toByte()
        payload.copyInto(frame, 4)
        var sum = 0
        for (i in 1 until frame.size - 1) sum = sum xor (frame[i].toInt() and 0xFF)
        frame[frame.size - 1] = sum.toByte()
        frames.trySend(frame)
    }

    private fun readLoop(port: SerialPort) {
        val buf = ByteArray(READ_SIZE)
        try {
            while (running && this.port === port) {
                val n = port.read(buf)
                if (n < 0) break
                if (n > 0) onUsbBytes(buf, n)
            }
        } catch (e: Exception) {
            Logger.instance.warn("UsbSerialMonitor: read failed: %s", e.message)
        }
        close(port)
    }

    private fun close(port: SerialPort) {
        synchronized(this) {
            if (this.port !== port) return
            this.port = null
            running = false
        }
        try {
            port.close()
        } catch (e: Exception) {
        }
        Logger.instance.info("UsbSerialMonitor: port closed")
        // The bridge is gone, so its module link is too.
        if (active) handler(128, byteArrayOf(LinkState.DISCONNECTED.code.toByte()))
    }

    // Opens the bridge once it is attached and permitted; closes the port once it is unplugged.
    private fun openDevice() {
        if (!started) return
        val manager = context.getSystemService(UsbManager::class.java) ?: return
        val device = manager.deviceList.values.firstOrNull { it.vendorId == VENDOR_ID && it.productId == PRODUCT_ID }
        val current = port
        if (current != null) {
            if (device == null && current is UsbDevicePort) close(current)
            return
        }
        if (device == null) return
        if (!manager.hasPermission(device)) {
            if (!permissionPending) {
                permissionPending = true
                val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
            }
            return
        }
        permissionPending = false
        synchronized(this) {
            if (port != null) return
            UsbDevicePort.open(manager, device)?.let { open(it) }
        }
    }

    companion object {
        const val VENDOR_ID = 12346
        const val PRODUCT_ID = 4097

        /** Frame types of a command transfer to the bridge. */
        const val TRANSFER_BEGIN = 20
        const val TRANSFER_DATA = 21
        const val TRANSFER_END = 22

        private const val CHUNK_SIZE = 512
        private const val READ_SIZE = 4096
        private const val CONFIG_PROBE_TIMEOUT_MS = 3000L
        private const val ACTION_USB_PERMISSION = "org.velneno.hwgps.USB_PERMISSION"
    }
}

/** Hands an ACK/NACK to the transfer waiting for it. */
fun SendChannel<DisplayOptions>.submit(answer: DisplayOptions) {
    trySend(answer)
}

/** The bridge's bulk IN/OUT interface over a UsbDeviceConnection. */
internal class UsbDevicePort(
    private val connection: UsbDeviceConnection,
    private val dataInterface: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint
) : UsbSerialMonitor.SerialPort {

    // bulkTransfer gives -1 for a timeout as for an error; an unplug is noticed by openDevice.
    override fun read(buffer: ByteArray): Int = connection.bulkTransfer(input, buffer, buffer.size, 200).coerceAtLeast(0)

    override fun write(data: ByteArray) {
        connection.bulkTransfer(output, data, data.size, 1000)
    }

    override fun close() {
        connection.releaseInterface(dataInterface)
        connection.close()
    }

    companion object {
        /** Opens [device]'s interface with a bulk IN and a bulk OUT endpoint, and raises DTR/RTS. */
        fun open(manager: UsbManager, device: UsbDevice): UsbDevicePort? {
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                var input: UsbEndpoint? = null
                var output: UsbEndpoint? = null
                for (e in 0 until iface.endpointCount) {
                    val endpoint = iface.getEndpoint(e)
                    if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    if (endpoint.direction == UsbConstants.USB_DIR_IN) input = endpoint else output = endpoint
                }
                if (input == null || output == null) continue
                val connection = manager.openDevice(device) ?: return null
                if (!connection.claimInterface(iface, true)) {
                    connection.close()
                    return null
                }
                // CDC SET_CONTROL_LINE_STATE with DTR and RTS, so the bridge starts sending.
                connection.controlTransfer(0x21, 0x22, 0x03, 0, null, 0, 1000)
                return UsbDevicePort(connection, iface, input, output)
            }
            return null
        }
    }
}
