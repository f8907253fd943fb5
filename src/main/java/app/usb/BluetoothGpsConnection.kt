/*
 * Runs a Bluetooth LE GPS device session. start checks for an adapter and builds a
 * BluetoothController. refresh reads the target address from preferences and opens a GATT
 * connection, guarded by a timeout posted on the main thread. executeCommand sends each command
 * either to characteristic reads or to a chunked transfer over the OTA service. The flags started,
 * connecting, connected and configured are set and cleared across start, stop, refresh and
 * handleRequest, and stateMachine is reset when the link drops. start has to run first, because
 * the connect path in refresh uses gprsModule, which start assigns.
 */
package app.usb

import app.bluetooth.BluetoothController
import app.ble.GattClient
import app.compat.CompatHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import app.strings.StringDecoder
import app.device.model.BaseFix
import app.device.model.BluetoothCommand
import app.device.model.BtStateChanged
import app.device.model.CarEvent
import app.device.model.CommandType2
import app.device.model.ConnectionState2
import app.device.model.DeviceConfiguration
import app.device.model.EnumFlag
import app.device.model.IntValue
import app.device.model.NullCommand
import app.device.model.SyncReason
import app.service.ServiceHost
import app.log.Logger
import app.network.ApiProvider
import app.gnss.ActiveState
import app.settings.ScanCallbackAdapter
import app.setup.DeviceHelper
import app.setup.InternetState
import app.tracking.DeadReckoningProvider
import app.tracking.GattEvent
import app.tracking.GpsSessionBase
import app.timing.ConnectTimeoutTask
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URI
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CancellationException
import org.velneno.hwgps.service.MainService

/**
 * Bluetooth LE session: connects to the configured device over GATT, runs the
 * probe / reread commands and sends chunked data transfers.
 */
class BluetoothGpsConnection(
    context: Context,
    owner: MutableLiveData<BaseFix>,
    source: ServiceHost,
    compat: DeadReckoningProvider
) : DeviceSession(context, owner, source, compat) {
    /**
     * Connect-timeout tasks are posted on this handler, and cancelConnectTimeout and cancelTimeout
     * remove them from this same handler, so a task posted anywhere else could not be cancelled.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    override val deviceInfo = DeviceConfiguration()

    /**
     * With no capacity argument this is a rendezvous channel, so a send suspends until a receiver
     * takes the value.
     */
    val commandChannel = Channel<Unit>()

    /**
     * Exposed as clockSync. It is reset by stop, by an address change in refresh and by
     * handleRequest cases 2 and 3, and started by case 4 with deviceInfo.reboots.
     */
    val stateMachine = TimeSyncClient(
        StringDecoder.decode(-8854403075100130243L),
        CompatHelper(this, 7)
    )

    override val clockSync: TimeSyncClient get() = stateMachine

    override fun isConnected(): Boolean = connected

    override fun isLinkReady(): Boolean = configured

    /**
     * Becomes true only once all three of serialNumber, fwVersion and mgaDate are non-null.
     */
    override val handshakeComplete: Boolean
        get() = deviceInfo.serialNumber != null && deviceInfo.fwVersion != null && deviceInfo.mgaDate != null

    var scanState = ActiveState.NOT_ACTIVE

    val oneMinuteMs = 60000L

    /**
     * UUID.fromString throws IllegalArgumentException on a malformed string, so a bad value here
     * fails construction. The SERVICE_UUID characteristics are only read, while OTA_SERVICE_UUID
     * holds the command and data characteristics used by sendDataToDevice.
     */
    val SERVICE_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854403092279999427L))
    val OTA_SERVICE_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854403251193789379L))
    val CMD_CHAR_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854403410107579331L))
    val DATA_CHAR_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854403569021369283L))
    val SPARE_CHAR_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854403727935159235L))
    val CONFIG_CHAR_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854403886848949187L))
    val READ_CHAR_UUID_1: UUID = UUID.fromString(StringDecoder.decode(-8854404045762739139L))
    val READ_CHAR_UUID_2: UUID = UUID.fromString(StringDecoder.decode(-8854404204676529091L))
    val READ_CHAR_UUID_3: UUID = UUID.fromString(StringDecoder.decode(-8854404363590319043L))

    init {
        UUID.fromString(StringDecoder.decode(-8854404522504108995L))
    }

    val AUX_CHAR_UUID: UUID = UUID.fromString(StringDecoder.decode(-8854404681417898947L))

    /**
     * Passed to connectPeripheral in refresh.
     */
    val gattCallback: GattCallback = GattCallback(this)

    /**
     * Handed to the BluetoothController that start builds.
     */
    val scanCallback: ScanCallbackAdapter = ScanCallbackAdapter(this, 2)

    /**
     * Set by CONFIG_PROBE to the current uptime plus 3000 ms. For example, at an elapsedRealtime
     * of 100000 the deadline becomes 103000.
     */
    var configProbeDeadline: Long = 0
    var connectJob: Job? = null
    var pollJob: Job? = null
    var watchdogJob: Job? = null

    @Volatile var retryAttempts = 0

    var lastActivityTime: Long = 0
    var lastUpdateTime: Long = 0

    /**
     * Teardown cancels scope first so running coroutines stop, then removes posted timeouts and
     * jobs, and then drops the GATT link. The isInitialized guards are needed because start can
     * return before gprsModule is assigned, and gatt may never have been set.
     */
    override fun stop() {
        Logger.instance.debug(StringDecoder.decode(-8854411089509104579L))
        scope.cancel()
        cancelTimeout()
        cancelConnectTimeout()
        connectJob?.cancel(null)
        watchdogJob?.cancel(null)
        if (::gatt.isInitialized) {
            gatt.cancelConnection()
        }
        if (::gprsModule.isInitialized) {
            val controller = gprsModule
            controller.pendingConnections.clear()
            controller.activeConnections.clear()
            controller.reconnectCallbacks.clear()
            controller.reconnectAddresses.clear()
            controller.scanResults.clear()
            // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered.
            controller.context.unregisterReceiver(controller.adapterStateReceiver)
        }
        connecting = false
        connected = false
        configured = false
        stateMachine.reset()
        // NullCommand and DISCONNECTED are pushed last, so observers see the idle state only after
        // every flag is cleared.
        processEvent(NullCommand)
        dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
    }

    override fun start() {
        Logger.instance.debug(StringDecoder.decode(-8854410462443879363L))
        super.start()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val hasBluetoothFeature = context.packageManager.hasSystemFeature(StringDecoder.decode(-8854410548343225283L))
        // With no adapter or no Bluetooth feature the session is marked not started and reports
        // DISCONNECTED, so refresh will never connect.
        if (adapter == null || !hasBluetoothFeature) {
            Logger.instance.warn(StringDecoder.decode(-8854410677192244163L))
            started = false
            dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
            return
        }

        gprsModule = BluetoothController(
            context,
            scanCallback,
            Handler(Looper.getMainLooper())
        )
        // Returns before started is set to true, so this call does not mark the session started
        // and no state change is dispatched.
        if (!gprsModule.bluetoothAdapter.isEnabled) {
            Logger.instance.warn("Bluetooth disabled")
            return
        }

        Logger.instance.debug(StringDecoder.decode(-8854410982134922179L))
        started = true
    }

    // Returns the device serial only once connected and configured.
    override fun screenName(): String? = deviceInfo.serialNumber?.takeIf { connected && configured }

    /**
     * Works in two phases. First, if the stored target differs from deviceAddress, the old link is
     * dropped and the flags are reset. Then, if the session is idle, it connects. For example,
     * with deviceAddress null and a non-empty stored target, the first phase records the target
     * and clears connected, so the second phase connects in the same call.
     */
    override suspend fun refresh() {
        val targetMac = DeviceHelper.getPrefString(
            context,
            StringDecoder.decode(-8854409951342771139L),
            StringDecoder.decode(-8854410032947149763L)
        ) ?: StringDecoder.decode(-8854410037242117059L)
        // Disconnect if enabled while connected to a different device.
        if (started && targetMac != deviceAddress) {
            if (connected) {
                if (::gatt.isInitialized) {
                    try {
                        // A failure while cancelling is swallowed so the flag reset below still
                        // runs.
                        gatt.cancelConnection()
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            }
            cancelConnectTimeout()
            connecting = false
            connected = false
            configured = false
            stateMachine.reset()
            throttled = false
            deviceAddress = targetMac
        }

        // The connecting guard stops a second connect while one is pending, and an empty target
        // skips connecting entirely.
        if (!connected && started && !connecting && targetMac.isNotEmpty()) {
            Logger.instance.debug(StringDecoder.decode(-8854410127436430275L) + targetMac)
            connecting = true
            // This local shadows the gatt property, and the property is not assigned in this
            // method.
            val gatt: GattClient = gprsModule.getPeripheral(targetMac)
            cancelConnectTimeout()
            // Connect timeout, posted on the main handler.
            val task = ConnectTimeoutTask(6, gatt, this)
            connectTimeoutTask = task
            // The task runs after 5000 ms unless cancelConnectTimeout removes it first.
            mainHandler.postDelayed(task, CONNECT_TIMEOUT_MS)

            gprsModule.connectPeripheral(gatt, gattCallback)
        }
    }

    override suspend fun executeCommand(command: CarEvent) {
        // When the session is not started, a BluetoothCommand gets callback(false) and nothing is
        // sent.
        if (!started) {
            (command as? BluetoothCommand)?.callback?.invoke(false)
            return
        }
        // Any command that is not a BluetoothCommand makes this cast throw ClassCastException.
        val bluetoothCommand = command as BluetoothCommand
        when (bluetoothCommand.begin) {
            CommandType2.CONFIG_PROBE -> {
                configProbeDeadline = SystemClock.elapsedRealtime() + CONFIG_PROBE_TIMEOUT_MS
                // Only the read is issued here, and its result arrives through gattCallback.
                gatt.readCharacteristic(SERVICE_UUID, CONFIG_CHAR_UUID)
            }

            CommandType2.CONFIG_REREAD -> {
                gatt.readCharacteristic(SERVICE_UUID, READ_CHAR_UUID_1)
                gatt.readCharacteristic(SERVICE_UUID, READ_CHAR_UUID_2)
                gatt.readCharacteristic(SERVICE_UUID, READ_CHAR_UUID_3)
                gatt.readCharacteristic(SERVICE_UUID, CONFIG_CHAR_UUID)
                // CONFIG_READ is dispatched right after the four reads are queued, without waiting
                // for their results.
                dispatchMessage(BtStateChanged(ConnectionState2.CONFIG_READ))
            }

            else -> {
                // The Boolean result is dropped here, and the outcome reaches the caller only
                // through the command callback.
                sendDataToDevice(bluetoothCommand)
            }
        }
    }

    override fun handleRequest(request: GattEvent) {
        Logger.instance.debug(StringDecoder.decode(-8854406777361939395L) + request.name)
        // Dispatched by the declaration order of GattEvent.
        when (request.ordinal) {
            0, 1 -> {}

            2 -> {
                connected = false
                dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
                started = true
                stateMachine.reset()
                scanState = ActiveState.NOT_ACTIVE
                lastActivityTime = 0L
            }

            3 -> {
                if (connected) gatt.cancelConnection()
                started = false
                connected = false
                stateMachine.reset()
                scanState = ActiveState.NOT_ACTIVE
                dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
            }

            4 -> stateMachine.start(scope, deviceInfo.reboots)

            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun onReady() {
        // The launch runs in scope, so stop's scope.cancel also cancels a probe that is still
        // running.
        scope.launch { ConfigProbeAction(this@BluetoothGpsConnection)() }
    }

    /**
     * Does nothing when no task is pending, so it can be called before every new connect.
     */
    fun cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            Logger.instance.debug(StringDecoder.decode(-8854411476056161219L))
            connectTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            connectTimeoutTask = null
        }
    }

    fun cancelTimeout() {
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
    }

    @JvmField var connected = false
    var configured = false

    /**
     * Compared against the stored preference in refresh to detect a change of target device.
     */
    var deviceAddress: String? = null

    var connecting = false

    var connectTimeoutTask: ConnectTimeoutTask? = null

    var timeoutTask: Runnable? = null

    /**
     * Assigned in start. Reading it before then throws UninitializedPropertyAccessException, which
     * is why stop checks isInitialized.
     */
    lateinit var gprsModule: BluetoothController

    lateinit var gatt: GattClient

    suspend fun awaitSeconds(seconds: Long): Boolean {
        // withTimeoutOrNull returns null on timeout, and both null and any non-true result map to
        // false. For example, awaitSeconds(5) waits at most 5000 ms.
        val result = withTimeoutOrNull(seconds * 1000) { ReceiveLambda2(this@BluetoothGpsConnection)(this) }
        return (result as Boolean?) == true
    }

    /**
     * Transfer protocol: enable notifications, write the begin opcode and wait for an answer,
     * stream the data in 512-byte chunks, write the end opcode and wait again. Success or failure
     * is reported through processEvent and the callback.
     */
    private suspend fun sendDataToDevice(cmd: BluetoothCommand): Boolean {
        Logger.instance.debug(StringDecoder.decode(-8854407039354944451L) + cmd.begin)
        val targetChar =
            (if (::gatt.isInitialized) gatt.getCharacteristic(OTA_SERVICE_UUID, CMD_CHAR_UUID) else null) ?: run {
                val begin = cmd.begin
                if (begin == CommandType2.OTA_REQUEST) {
                    processEvent(EnumFlag(begin, false))
                }
                cmd.callback?.invoke(false)
                return false
            }
        // Lives in the companion object, so a single flag is shared by every instance.
        writeInProgress = true
        try {
            // Notifications are enabled before the begin opcode is written, so the device's answer
            // can be received.
            gatt.setNotify(targetChar, true)

            gatt.writeCharacteristic(OTA_SERVICE_UUID, CMD_CHAR_UUID, byteArrayOf(cmd.begin.ordinal.toByte()), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)

            // With no answer within 5 s, the exception thrown here is caught below and reported as
            // a failure.
            if (!awaitSeconds(5)) {
                throw IllegalArgumentException()
            }

            val data = cmd.reference?.invoke() ?: cmd.data
            val inputStream = ByteArrayInputStream(data)
            // For example, 1300 bytes gives two full chunks and a 276-byte remainder.
            val totalChunks = data.size / 512

            // OTA_REQUEST pauses 20 ms after each chunk, while other types write without pausing.
            val delays = if (cmd.begin == CommandType2.OTA_REQUEST) 20 else 0
            val chunk = ByteArray(512)
            for (i in 0 until totalChunks) {
                if (!connected) {
                    throw IllegalStateException(StringDecoder.decode(-8854407413017099203L))
                }
                Logger.instance.debug(
                    StringDecoder.decode(-8854407541866118083L) + (i + 1) + "/" + totalChunks +
                        StringDecoder.decode(-8854407614880562115L)
                )

                // The buffer is reused, and each full-chunk read overwrites all 512 bytes.
                inputStream.read(chunk, 0, 512)

                gatt.writeCharacteristic(OTA_SERVICE_UUID, DATA_CHAR_UUID, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)

                if (delays > 0) delay(delays.toLong())

                // The test matches i = 0, so an OTA transfer first waits after its very first
                // chunk. At i = 50 of 200 chunks the reported progress is 25.
                if (i % 50 == 0) {
                    if (cmd.begin == CommandType2.OTA_REQUEST) {
                        Logger.instance.debug(
                            StringDecoder.decode(-8854407735139646403L) + i +
                                StringDecoder.decode(-8854407773794352067L)
                        )

                        if (!awaitSeconds(20)) {
                            throw IllegalArgumentException()
                        }

                        processEvent(
                            IntValue((i.toDouble() / totalChunks * 100).toInt())
                        )
                    }
                }
            }

            // The bytes left after the full chunks, sent as one shorter write.
            val remaining = data.size - (totalChunks * 512)

            if (remaining > 0) {
                val finalChunk = ByteArray(remaining)
                inputStream.read(finalChunk, 0, remaining)

                gatt.writeCharacteristic(OTA_SERVICE_UUID, DATA_CHAR_UUID, finalChunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }

            // The end opcode is the ordinal of cmd.end, cut to one byte like the begin opcode.
            gatt.writeCharacteristic(OTA_SERVICE_UUID, CMD_CHAR_UUID, byteArrayOf(cmd.end.ordinal.toByte()), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            if (!awaitSeconds(20)) {
                throw IllegalArgumentException()
            }
            val begin = cmd.begin
            if (begin == CommandType2.OTA_REQUEST) {
                // After a successful OTA_REQUEST, connected is cleared, so later transfers stop at
                // the connected check.
                connected = false
            }
            processEvent(EnumFlag(begin, true))
            cmd.callback?.invoke(true)
            return true
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // transfer failure.
            throw e
        } catch (e: Exception) {
            processEvent(EnumFlag(cmd.begin, false))
            cmd.callback?.invoke(false)
            Logger.instance.error(e, StringDecoder.decode(-8854408254830689219L))
            return false
        } finally {
            // Runs on every path past the lookup. It clears the shared flag and turns
            // notifications off only if they are still on.
            writeInProgress = false
            Objects.requireNonNull(targetChar, "no valid characteristic provided")
            if (gatt.notifyingCharacteristics.contains(targetChar)) {
                gatt.setNotify(targetChar, false)
            }
        }
    }

    companion object {
        /** Set while a data transfer to the device is running. */
        @Volatile
        var writeInProgress = false

        @Volatile
        var unusedFlag: Boolean = false

        @Volatile
        var unusedStamp: Long = 0

        /**
         * Under a lock on ApiProvider, the cached API is rebuilt when it is missing or the
         * resolved URL has changed, and the host of the cached URL is returned. Any exception
         * gives null, and java.net.URI also returns a null host for a relative URI.
         */
        fun getServerHost(session: DeviceSession): String? {
            return try {
                val url = synchronized(ApiProvider) {
                    val currentUrl = ApiProvider.resolveServerUrl()
                    if (ApiProvider.cachedApi == null || ApiProvider.cachedUrl != currentUrl) {
                        val api = ApiProvider.createServerApi(currentUrl)
                        ApiProvider.cachedUrl = currentUrl
                        ApiProvider.cachedApi = api
                    }
                    ApiProvider.cachedUrl!!
                }
                URI(url).host
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The order matters: the message-specific IOException case must come before the general
         * IOException case or it would never match. A null message is replaced by a fixed default
         * before the check.
         */
        fun classifyError(session: DeviceSession, exception: Exception): SyncReason {
            val msg = exception.message ?: StringDecoder.decode(-8854405226878745539L)
            return when {
                exception is IOException && msg.contains(StringDecoder.decode(-8854405231173712835L)) -> SyncReason.NETWORK_SPECIFIC
                exception is IOException -> SyncReason.NETWORK
                exception is TimeoutCancellationException -> SyncReason.NETWORK
                exception is NullPointerException || exception is IllegalArgumentException -> SyncReason.INVALID_INPUT
                else -> SyncReason.OTHER
            }
        }

        /**
         * Stores the state name on the session as a side effect. A null state or
         * InternetState.NONE counts as unavailable.
         */
        suspend fun isInternetAvailable(session: DeviceSession): Boolean {
            val hasInternet = MainService.connectionState(StringDecoder.decode(-8854411317142371267L))
            session.stateName = hasInternet?.name
            val available = hasInternet != null && hasInternet != InternetState.NONE
            Logger.instance.debug(
                StringDecoder.decode(-8854411351502109635L) + available +
                    StringDecoder.decode(-8854411437401455555L) + hasInternet + ")"
            )
            return available
        }

        /**
         * The probe deadline and the connect timeout, both in milliseconds.
         */
        private const val CONFIG_PROBE_TIMEOUT_MS: Long = 3000
        private const val CONNECT_TIMEOUT_MS: Long = 5000
    }
}
