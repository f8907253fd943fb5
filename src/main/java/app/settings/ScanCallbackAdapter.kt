/*
 * Receives scan and connection events from the ChannelFactory base and forwards them to the target
 * chosen at construction. For both settings pages, a found device only stores its address and sets
 * a flag on the page, and connection changes are ignored. For the Bluetooth connection, a found
 * device is logged and connected through the connection's module with the connection's gatt
 * callback. A connection failure there resets the whole connection and announces the disconnect.
 */
package app.settings

import android.bluetooth.le.ScanResult
import app.ble.ConnectionFailureType
import app.ble.GattClient
import app.device.model.BtStateChanged
import app.device.model.ConnectionState2
import app.device.model.NullCommand
import app.log.Logger
import app.scan.ChannelFactory
import app.strings.StringDecoder
import app.usb.BluetoothGpsConnection
import org.velneno.hwgps.service.MainService

// kind selects the target: 0 firmware settings, 1 settings, otherwise the Bluetooth connection
class ScanCallbackAdapter(
    private val target: Any,
    private val kind: Int,
) : ChannelFactory(4) {
    /**
     * The target is cast on every call, so a target whose type does not match kind throws
     * ClassCastException at the first event.
     */
    override fun onDeviceFound(client: GattClient, scanResult: ScanResult) {
        when (kind) {
            0 -> {
                val fragment = target as FirmwareSettingsFragment
                fragment.wifiEnabled = true
                fragment.selectedPort = client.device.address
            }
            1 -> {
                val fragment = target as SettingsFragment
                fragment.bluetoothDone = true
                fragment.bluetoothResult = client.device.address
            }
            else -> {
                Logger.instance.error(StringDecoder.decode(-8854392981926984643L) + client)
                val connection = target as BluetoothGpsConnection
                connection.gprsModule.connectPeripheral(client, connection.gattCallback)
            }
        }
    }

    override fun onConnectionStateChanged(client: GattClient, error: ConnectionFailureType) {
        when (kind) {
            0 -> Unit
            1 -> Unit
            else -> {
                Logger.instance.error(StringDecoder.decode(-8854393261099858883L) + error)
                // Increments the shared counter on MainService once for each failure event.
                MainService.sensorFlags++
                val connection = target as BluetoothGpsConnection
                // Every timer, job, flag and the state machine tied to the lost link is cleared
                // before BtStateChanged is dispatched. Listeners therefore see a connection that
                // is already reset.
                connection.cancelTimeout()
                connection.connected = false
                connection.pollJob?.cancel(null)
                connection.watchdogJob?.cancel(null)
                connection.configured = false
                connection.stateMachine.reset()
                connection.connecting = false
                connection.throttled = false
                connection.dispatchMessage(BtStateChanged(ConnectionState2.DISCONNECTED))
                connection.processEvent(NullCommand)
            }
        }
    }
}
