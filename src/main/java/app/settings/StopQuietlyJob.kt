/*
 * Stops the Bluetooth controller, ignoring anything stop throws so the caller carries on.
 */
package app.settings

import app.bluetooth.BluetoothController
import kotlinx.coroutines.CoroutineScope

class StopQuietlyJob(private val bluetooth: BluetoothController) {
    suspend fun CoroutineScope.invoke() {
        try {
            bluetooth.stop()
        } catch (_: Throwable) {
        }
    }
}
