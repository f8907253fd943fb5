package app.settings

import app.bluetooth.BluetoothController
import app.strings.StringDecoder
import kotlinx.coroutines.CoroutineScope

class ResetListJob(private val bluetooth: BluetoothController) {
    suspend fun CoroutineScope.invoke() {
        bluetooth.labels = arrayOf(StringDecoder.decode(-8854963478137945027L))
        // Empties the list while passing back the current primary and secondary states unchanged.
        bluetooth.refresh(emptyList(), bluetooth.primaryState, bluetooth.secondaryState)
    }
}
