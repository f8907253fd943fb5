package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import app.ble.ConnectionFailureType
import app.ble.GattClient
import app.log.Logger
import app.scan.ChannelFactory
import app.usb.GattCallback
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The BLE central on Android's BluetoothAdapter and BluetoothLeScanner: scans for devices (by
 * name when [deviceNames] is set), connects peripherals and reports to [callback] on [handler].
 * While it lives it watches the adapter; when Bluetooth goes off every link is dropped.
 */
@SuppressLint("MissingPermission")
class BluetoothController(
    val context: Context,
    private val callback: ChannelFactory,
    private val handler: Handler
) {
    val bluetoothAdapter: BluetoothAdapter =
        context.getSystemService(BluetoothManager::class.java)?.adapter ?: BluetoothAdapter.getDefaultAdapter()

    val pendingConnections: MutableMap<String, GattClient> = ConcurrentHashMap()
    val activeConnections: MutableMap<String, GattClient> = ConcurrentHashMap()
    val reconnectCallbacks: MutableMap<String, GattCallback> = ConcurrentHashMap()
    val reconnectAddresses: MutableList<String> = CopyOnWriteArrayList()
    val scanResults: MutableMap<String, ScanResult> = ConcurrentHashMap()

    /** Names a scan result must carry to be reported; null reports every device. */
    @Volatile
    var deviceNames: Array<String>? = null

    val scanSettings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build()

    val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val names = deviceNames
            val name = result.scanRecord?.deviceName ?: result.device.name
            if (names != null && names.none { it == name }) return
            val address = result.device.address
            // Each device is reported once per scan.
            if (scanResults.put(address, result) != null) return
            val client = getPeripheral(address)
            handler.post { callback.onDeviceFound(client, result) }
        }

        override fun onScanFailed(errorCode: Int) {
            Logger.instance.warn("BLE scan failed: %d", errorCode)
        }
    }

    val adapterStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                for (client in activeConnections.values + pendingConnections.values) client.cancelConnection()
            }
        }
    }

    init {
        context.registerReceiver(adapterStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /** The peripheral with [address], the one already known if it is connecting or connected. */
    fun getPeripheral(address: String): GattClient =
        activeConnections[address] ?: pendingConnections[address]
            ?: GattClient(bluetoothAdapter.getRemoteDevice(address), this)

    fun connectPeripheral(client: GattClient, gattCallback: GattCallback) {
        pendingConnections[client.address] = client
        client.connect(context, gattCallback)
    }

    fun connect(client: GattClient, gattCallback: GattCallback) = connectPeripheral(client, gattCallback)

    fun startScan(filters: List<ScanFilter>, settings: ScanSettings, scanCallback: ScanCallback) {
        scanResults.clear()
        bluetoothAdapter.bluetoothLeScanner?.startScan(filters, settings, scanCallback)
    }

    fun stopScan() {
        try {
            bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (e: IllegalStateException) {
            // The adapter is off, so no scan is running.
        }
    }

    /** Stops the scan, drops every link and stops watching the adapter. */
    fun stop() {
        stopScan()
        for (client in activeConnections.values + pendingConnections.values) client.cancelConnection()
        pendingConnections.clear()
        activeConnections.clear()
        context.unregisterReceiver(adapterStateReceiver)
    }

    internal fun onConnected(client: GattClient) {
        pendingConnections.remove(client.address)
        activeConnections[client.address] = client
    }

    internal fun onConnectionFailed(client: GattClient, error: ConnectionFailureType) {
        pendingConnections.remove(client.address)
        handler.post { callback.onConnectionStateChanged(client, error) }
    }

    internal fun onClosed(client: GattClient) {
        pendingConnections.remove(client.address)
        activeConnections.remove(client.address)
    }
}
