/*
 * Waits 1.5 s, then sends an empty CONFIG_PROBE command if the connection is still started,
 * connected and configured.
 */
package app.usb

import app.device.model.BluetoothCommand
import app.device.model.CommandType2
import app.tracking.LambdaFunction
import kotlinx.coroutines.delay

internal class ConfigProbeAction(private val owner: BluetoothGpsConnection) {
    suspend operator fun invoke() {
        delay(1500L)
        // Checked after the delay, since the state can change while this is suspended.
        if (!owner.started || !owner.connected || !owner.configured) return
        val probeCmd = BluetoothCommand(
            ByteArray(0),
            CommandType2.CONFIG_PROBE,
            CommandType2.CONFIG_PROBE,
            false,
            LambdaFunction(14),
        )
        owner.sendCommand(probeCmd)
    }
}
