package app.scan

import android.bluetooth.le.ScanResult
import app.ble.ConnectionFailureType
import app.ble.GattClient

/**
 * What BluetoothController reports: a device found by a scan, and a connection attempt that
 * failed. [kind] is the callback's id and selects nothing here.
 */
abstract class ChannelFactory(kind: Int) {
    open fun onDeviceFound(client: GattClient, scanResult: ScanResult) {}

    open fun onConnectionStateChanged(client: GattClient, error: ConnectionFailureType) {}
}
