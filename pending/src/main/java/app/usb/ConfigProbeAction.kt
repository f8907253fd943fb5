package app.usb

import app.device.model.BluetoothCommand
import app.device.model.CommandType
import app.tracking.CommandResultHandler
import kotlinx.coroutines.delay

internal class ConfigProbeAction(private val owner: BluetoothGpsConnection) {
    suspend operator fun invoke() {
        // Wait 1.5 s and then re-check, since the link may have dropped or been reset meanwhile.
        delay(1500L)
        if (!owner.ready || !owner.connected || !owner.configured) return
        // The payload is empty, and the reply is matched by the same CONFIG_PROBE type.
        val probeCmd = BluetoothCommand(
            data = ByteArray(0),
            commandType = CommandType.CONFIG_PROBE,
            expectedResponseType = CommandType.CONFIG_PROBE,
            false,
            onResult = CommandResultHandler(14),
        )
        owner.sendCommand(probeCmd)
    }
}
