/*
 * Turns the GATT events of one BluetoothGpsConnection into changes of that connection's own
 * fields, keeping no state of its own. onServicesDiscovered sets the connected, connecting and
 * configured flags and stores the three loop jobs, and onDisconnected clears the flags and cancels
 * those same jobs. Config arrival drives the rest. The first readable config after a connect marks
 * the link configured and starts the first routine sync, while a config that arrives before
 * configProbeDeadline is only recorded.
 */
package app.usb

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.SystemClock
import app.ble.GattClient
import app.connection.ConnectionType
import app.device.model.BtStateChanged
import app.device.model.ConnectionState2
import app.device.model.DeviceConfigChanged
import app.device.model.DeviceConfiguration
import app.device.model.DisplayConfig
import app.device.model.NullCommand
import app.device.model.ParcelableIntPair
import app.device.model.SyncMode
import app.device.model.TrackedLocation
import app.log.Logger
import app.strings.StringDecoder
import app.sync.CompatUtils
import app.sync.FixStatus
import app.tracking.GattEvent
import app.tracking.LocationTracker
import app.tracking.ServiceHelper
import app.tracking.StartupTimeline
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.Properties
import kotlinx.coroutines.launch
import org.velneno.hwgps.model.Version

/**
 * What a BluetoothGpsConnection does with its peripheral. Once the services are found it turns on
 * the data notifications, reads the module's serial, firmware, MGA date and config, and starts the
 * poll, watchdog and keep-alive loops. Reads and notifications become the session's state, its
 * fixes (the data characteristic carries the same packets as USB frame type 129) and the acks of
 * command transfers (notifications of the command characteristic).
 */
class GattCallback(private val owner: BluetoothGpsConnection) {

    /**
     * The connect timeout is cancelled before anything else, and configured is reset so that the
     * config read queued below counts as the first one in onConfig.
     */
    fun onServicesDiscovered(client: GattClient) {
        owner.cancelConnectTimeout()
        owner.gatt = client
        owner.connecting = false
        owner.connected = true
        owner.configured = false
        owner.lastActivityTime = SystemClock.elapsedRealtime()
        Logger.instance.info("BLE connected: %s", client.address)
        StartupTimeline.beginTimeline("ble")
        owner.dispatchMessage(BtStateChanged(ConnectionState2.CONNECTED))
        // If the data characteristic is missing, notifications stay off and no fixes arrive, but
        // the four reads below are still queued.
        client.getCharacteristic(owner.SERVICE_UUID, owner.AUX_CHAR_UUID)?.let { client.setNotify(it, true) }
        client.readCharacteristic(owner.SERVICE_UUID, owner.READ_CHAR_UUID_1)
        client.readCharacteristic(owner.SERVICE_UUID, owner.READ_CHAR_UUID_2)
        client.readCharacteristic(owner.SERVICE_UUID, owner.READ_CHAR_UUID_3)
        client.readCharacteristic(owner.SERVICE_UUID, owner.CONFIG_CHAR_UUID)
        // Each loop's Job is kept on owner so that onDisconnected can cancel it.
        owner.pollJob = owner.scope.launch { PollLoopAction(owner, client)(this) }
        owner.watchdogJob = owner.scope.launch { PeriodicCheckAction(owner)() }
        owner.connectJob = owner.scope.launch { KeepAliveSendAction(owner, client)(this) }
    }

    fun onCharacteristicUpdate(client: GattClient, value: ByteArray, characteristic: BluetoothGattCharacteristic, status: Int) {
        // A failed read or notification is dropped before lastUpdateTime is touched, so only
        // successful updates move it.
        if (status != BluetoothGatt.GATT_SUCCESS) return
        owner.lastUpdateTime = SystemClock.elapsedRealtime()
        val text = String(value, Charsets.UTF_8)
        when (characteristic.uuid) {
            // The module's answer to a step of a command transfer.
            owner.CMD_CHAR_UUID -> owner.scope.launch { SignalSendCoroutine(owner).run() }
            owner.AUX_CHAR_UUID -> onPacket(value)
            owner.READ_CHAR_UUID_1 -> owner.deviceInfo.serialNumber = text
            // The integer joins every digit of the text in order, so "v1.2.3" gives 123. Text with
            // no digits, or with too many digits for an Int, gives 0.
            owner.READ_CHAR_UUID_2 -> owner.deviceInfo.fwVersion =
                Version(text, text.filter { it.isDigit() }.toIntOrNull() ?: 0, "", emptyList())
            owner.READ_CHAR_UUID_3 -> owner.deviceInfo.mgaDate = text
            owner.CONFIG_CHAR_UUID -> onConfig(value)
        }
    }

    fun onDisconnected(client: GattClient, status: Int) {
        Logger.instance.info("BLE link to %s lost (%d)", client.address, status)
        owner.cancelConnectTimeout()
        owner.pollJob?.cancel()
        owner.watchdogJob?.cancel()
        owner.connectJob?.cancel()
        owner.connecting = false
        owner.configured = false
        // trySend never suspends, so this callback never waits on fixChannel.
        owner.fixChannel.trySend(GattEvent.LINK_LOST)
        owner.processEvent(NullCommand)
    }

    private fun onPacket(value: ByteArray) {
        // Bytes that parsePacket cannot decode give null and are dropped without a log entry.
        val packet = CompatUtils.parsePacket(value, ConnectionType.BLUETOOTH) ?: return
        when (packet) {
            is TrackedLocation -> {
                // FixStatus is filled before processEvent runs, so code reached from processEvent
                // already sees this fix's values.
                FixStatus.updatedAt = SystemClock.elapsedRealtime()
                FixStatus.mock = packet.mock
                FixStatus.accuracy = packet.accuracy
                FixStatus.source = packet.source
                FixStatus.speed = packet.speed
                owner.processEvent(packet)
            }
            is ParcelableIntPair -> {
                // The module echoes the time it was sent; a drift over 3 s sends it again.
                val diff = TimeSyncClient.echoDiffSeconds(owner.stateMachine, packet.secondary.toLong())
                if (diff != null && diff > 3L) TimeSyncClient.onEchoMismatch(owner.stateMachine, diff)
                owner.processEvent(packet)
            }
            is DisplayConfig -> LocationTracker.v4.dispatch(packet)
            else -> owner.processEvent(packet)
        }
    }

    private fun onConfig(value: ByteArray) {
        // On a parse failure configured stays as it was, so a link that was not yet configured
        // stays unconfigured until a later config read succeeds.
        try {
            readConfig(owner.deviceInfo, value)
        } catch (e: Exception) {
            Logger.instance.exception(e, "BLE config unreadable")
            return
        }
        // A config probe only records the config, as over USB.
        if (SystemClock.elapsedRealtime() < owner.configProbeDeadline) {
            owner.configProbeDeadline = 0L
            StartupTimeline.recordConfig(owner.deviceInfo, ServiceHelper.getInternetStateName())
            return
        }
        // first is taken before configured is set, so later config reads only report the config
        // again and do not repeat READY, onReady or the sync request.
        val first = !owner.configured
        owner.configured = true
        StartupTimeline.recordConfig(owner.deviceInfo, ServiceHelper.getInternetStateName())
        owner.listener?.moduleLoaded(owner.deviceInfo)
        owner.dispatchMessage(DeviceConfigChanged(owner.deviceInfo))
        if (first) {
            owner.dispatchMessage(BtStateChanged(ConnectionState2.CONFIG_READ))
            // The link is ready: time sync, the config probe and the first sync.
            owner.fixChannel.trySend(GattEvent.READY)
            owner.onReady()
            // The request is unforced, so a throttle left on the session or the 30 s status window
            // can refuse it, and nothing here retries. UsbSerialMonitor.applyConfig forces its
            // first sync.
            owner.requestOperation(SyncMode.ROUTINE, false)
        }
    }

    private companion object {
        /**
         * The module's config is the same java.util.Properties text as USB frame type 131 and uses
         * the same keys.
         */
        fun readConfig(cfg: DeviceConfiguration, value: ByteArray) {
            // Each value is trimmed. An absent key, or a number that does not parse, leaves that
            // field as it was.
            val props = Properties()
            props.load(InputStreamReader(ByteArrayInputStream(value), Charsets.UTF_8))
            fun get(key: Long): String? = props.getProperty(StringDecoder.decode(key))?.trim()
            get(-8854421375955778499L)?.toIntOrNull()?.let { cfg.measurementRate = it }
            get(-8854421431790353347L)?.let { cfg.mgaOnlineNeedLoad = it.toBoolean() }
            get(-8854421483329960899L)?.let { cfg.subscriptionEndDate = it }
            get(-8854421534869568451L)?.toIntOrNull()?.let { cfg.reboots = it }
            get(-8854421569229306819L)?.toIntOrNull()?.let { cfg.maxAltitudeThreshold = it }
            get(-8854421629358848963L)?.toIntOrNull()?.let { cfg.minAltitudeThreshold = it }
            get(-8854421689488391107L)?.toIntOrNull()?.let { cfg.maxSpeedThreshold = it }
            get(-8854421749617933251L)?.toIntOrNull()?.let { cfg.startupDelay = it }
            get(-8854421801157540803L)?.toIntOrNull()?.let { cfg.bleWatchdogTimeout = it }
            get(-8854421856992115651L)?.let { cfg.gnssMod = it }
            get(-8854421895646821315L)?.let { cfg.gnssFwver = it }
            get(-8854421942891461571L)?.let { cfg.cfgApply = it }
            get(-8854421985841134531L)?.toLongOrNull()?.let { cfg.ttffMs = it }
            get(-8854422020200872899L)?.toLongOrNull()?.let { cfg.bootSubscrMs = it }
            // staticHold is the only field always assigned: an absent or blank value sets it to
            // null and clears any earlier value.
            cfg.staticHold = get(-8854422084625382339L)?.ifEmpty { null }
            get(-8854422136164989891L)?.toIntOrNull()?.let { cfg.orbEph0 = it }
            get(-8854422174819695555L)?.toIntOrNull()?.let { cfg.orbAlm0 = it }
            get(-8854422213474401219L)?.toIntOrNull()?.let { cfg.orbEph = it }
            get(-8854422247834139587L)?.toIntOrNull()?.let { cfg.orbAlm = it }
            get(-8854422282193877955L)?.toIntOrNull()?.let { cfg.mgaSent = it }
            get(-8854422320848583619L)?.toIntOrNull()?.let { cfg.mgaNack = it }
            get(-8854422359503289283L)?.toIntOrNull()?.let { cfg.mgaNackTime = it }
            get(-8854422419632831427L)?.toLongOrNull()?.let { cfg.mgaFeedMs = it }
            get(-8854422471172438979L)?.toIntOrNull()?.let { cfg.gnssMode = it }
        }
    }
}
