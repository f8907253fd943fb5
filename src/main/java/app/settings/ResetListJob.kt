package app.settings

import app.bluetooth.BluetoothController
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class ResetListJob(private val bluetooth: BluetoothController) {
    suspend fun CoroutineScope.invoke() {
        bluetooth.deviceNames = arrayOf(StringDecoder.decode(-8854963478137945027L))
        // Scans again with no filters, with the controller's own settings and callback.
        bluetooth.startScan(emptyList(), bluetooth.scanSettings, bluetooth.scanCallback)
    }
}
